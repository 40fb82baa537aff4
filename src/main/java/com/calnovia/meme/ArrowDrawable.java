/*
 * Draws a thick white horizontal bar with a light grey wedge and circle over it, sized from the
 * canvas it is drawn on. draw() rebuilds both paths only when the canvas width changes. It then
 * paints the bar first and the grey shape second, using one shared paint whose color and stroke
 * width it resets on each draw.
 */
package com.calnovia.meme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {

    private final Paint paint;
    /**
     * Wedge-plus-circle outline. It stays null until the first draw builds it.
     */
    Path path = null;
    Path linePath = null;
    Context context;

    /**
     * Width the cached paths were built for. The 0 start value forces a build on the first draw,
     * and a change in height alone never triggers a rebuild.
     */
    int lastWidth = 0;

    public ArrowDrawable(Context context) {

        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Utils.dpToPx(context, 5));
    }

    @Override
    public void draw(Canvas canvas) {

        if(lastWidth != canvas.getWidth()) {
            float offset = Utils.dpToPx(context,16);
            float top = Utils.dpToPx(context,8);

            // In dp, for a 400 by 100 canvas: w is 330 and ih is 84. The wedge runs from its tip
            // at x 16 to its base at x 346 and spans y 8 to 92, and the circle of radius 42 is
            // centered on that base.
            float w = canvas.getWidth() - Utils.dpToPx(context,70);
            float ih = canvas.getHeight() - Utils.dpToPx(context,16);
            float iw = ih;

            lastWidth = canvas.getWidth();
            path = new Path();
            path.moveTo(offset, top + ih / 2);
            path.lineTo(offset + w, top + ih);
            path.lineTo(offset + w, top + 0);
            path.close();
            path.addCircle(offset + w, top + ih / 2, iw / 2, Path.Direction.CCW);
            //******** Line

            linePath = new Path();
            float left = Utils.dpToPx(context,15);
            linePath.moveTo(left, canvas.getHeight() / 2);
            // The bar ends 42 dp short of the right edge, at x 358 on a 400 dp canvas. Its round
            // 30 dp caps extend it 15 dp past each end.
            linePath.lineTo(canvas.getWidth() - left * 2 - Utils.dpToPx(context,12), canvas.getHeight() / 2);
        }

        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(Utils.dpToPx(context, 30));
        canvas.drawPath(linePath, paint);

        paint.setColor(0xFFCCCCCC);
        paint.setStrokeWidth(Utils.dpToPx(context,5));
        canvas.drawPath(path, paint);


    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
