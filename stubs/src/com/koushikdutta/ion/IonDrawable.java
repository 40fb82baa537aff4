// Stand-in for Ion's IonDrawable (com.koushikdutta.ion.IonDrawable): a decoded still image or animated GIF (android.graphics.Movie).
package com.koushikdutta.ion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class IonDrawable extends Drawable {
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Bitmap bitmap;
    final Movie movie;
    boolean running = true;
    long base = SystemClock.uptimeMillis();
    int time;

    IonDrawable(Bitmap bitmap, Movie movie) {
        this.bitmap = bitmap;
        this.movie = movie;
    }

    /** Set into the view while loading, as Ion does: no size, draws nothing. */
    public static IonDrawable empty() {
        return new IonDrawable(null, null);
    }

    /** A GIF becomes an animation, anything else a still image; null if the data is no image. */
    public static IonDrawable decode(byte[] data) {
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            try {
                Movie m = Movie.decodeByteArray(data, 0, data.length);
                if (m != null && m.width() > 0 && m.duration() > 0) return new IonDrawable(null, m);
            } catch (Throwable t) {
                // no Movie support here: show the first frame
            }
        }
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        return b == null ? null : new IonDrawable(b, null);
    }

    /** Starts (true) or pauses (false) the animation; a still image ignores it. */
    public void b(boolean run) {
        if (run && !running) base = SystemClock.uptimeMillis() - time;
        running = run;
        invalidateSelf();
    }

    /** Same as b: the pager calls both together. */
    public void c(boolean run) {
        b(run);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        if (movie == null) {
            if (bitmap != null) canvas.drawBitmap(bitmap, null, r, paint);
            return;
        }
        if (running) time = (int) ((SystemClock.uptimeMillis() - base) % movie.duration());
        movie.setTime(time);
        canvas.save();
        canvas.translate(r.left, r.top);
        canvas.scale(r.width() / (float) movie.width(), r.height() / (float) movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (running) invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
