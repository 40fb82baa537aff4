/*
 * Runs the whole app once against a local MemeServer and asserts nothing; its only output is the
 * printed texts and the screenshot, for a person to inspect. The server's address goes into the
 * meme.server property before the activity is built.
 */
package com.calnovia.meme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import memeserver.MemeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays Android's part. Outside the test suite (the name matches no surefire include);
 *   mvn -q test -Dtest=LaunchApp
 * starts the server stand-in on 127.0.0.1, points the app's hosts at it, launches the launcher activity,
 * lets the first feed page load, prints the texts on screen and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the server take a free port, which is read back to form the address the app
        // connects to.
        MemeServer server = MemeServer.start(0);
        System.setProperty("meme.server", "127.0.0.1:" + server.getPort());
        Activity a;
        // As on a device, the first layout comes before the server's first reply.
        synchronized (server) {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // This gives about six seconds of real time: each sleep lets replies arrive on background
        // threads, and each idle runs what those threads posted to the main looper.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = a.getWindow().getDecorView();
        dump(decor);
        // Drawing the decor view yields real pixels because the class runs in native graphics
        // mode.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/launch.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + out.getAbsolutePath());
        server.stop();
    }

    private static void dump(View v) {
        // A hidden view ends the walk for its whole subtree; texts print depth-first in child
        // order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
}
