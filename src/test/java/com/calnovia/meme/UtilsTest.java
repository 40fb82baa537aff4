/*
 * Checks Utils helpers on their own: relative-time phrases, the toast for each server error code,
 * the 30 MB limit when copying a Uri to a temp file, and bitmap scaling.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UtilsTest extends AppTest {

    @Test
    public void timeAgoSwitchesAtEachBoundary() {
        // Inputs are seconds; the month and year cases are given in minutes: 44640 min is 31 days,
        // 87840 is 61 days, 525960 is 365.25 days and 1052640 is 731 days.
        long m = 60, h = 3600, d = 86400;
        Object[][] cases = {{4L, "Только что"}, {5L, "5 sec ago"}, {60L, "one minute ago"}, {120L, "2 min ago"},
                {h, "One hour ago"}, {2 * h, "2 hours ago"}, {d, "Yestarday"}, {2 * d, "2 days ago"}, {7 * d, "Last week"},
                {14 * d, "2 Weeks ago"}, {44640 * m, "Last month"}, {87840 * m, "2 months ago"}, {525960 * m, "Last year"},
                {1052640 * m, "More than year"}};
        for (Object[] c : cases) assertEquals(c[1], Utils.timeAgo((Long) c[0]));
    }

    @Test
    public void showServerErrorNamesEachCode() {
        String[] messages = {"Unknown error", "Wrong login or password", "Login too short", "Same login already has",
                "Password too short", "Wrong email", "Same email already has"};
        for (int i = 0; i < messages.length; i++) {
            // Index 0 sends the unlisted code "e9999", which must give "Unknown error"; indexes 1
            // to 6 send E0001 to E0006.
            Utils.showServerError(RuntimeEnvironment.getApplication(), i == 0 ? "e9999" : "E000" + i);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void copyUriToTempFileRefusesOver30Mb() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File big = new File(ctx.getFilesDir(), "big.bin"), small = new File(ctx.getFilesDir(), "small.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // The file is one byte over 30 MiB, 31457281 bytes, and setLength makes it that size
            // without writing data; a null return plus the toast shows it was refused.
            f.setLength(30 * 1024 * 1024 + 1);
        }
        assertNull(Utils.copyUriToTempFile(ctx, Uri.fromFile(big)));
        assertEquals("The file is larger than 30 MB", ShadowToast.getTextOfLatestToast());
        Files.write(small.toPath(), new byte[] {1, 2, 3});
        Uri copy = Utils.copyUriToTempFile(ctx, Uri.fromFile(small));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(copy.getPath()).toPath()));
    }

    @Test
    public void scaleBitmapShrinksAboveMinAndGrowsBelowMax() {
        Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The 200x100 bitmap has 20000 pixels and the results match the first argument as a target
        // count: 5000 gives 100x50, 80000 gives 400x200, and 20000 keeps 200x100.
        Bitmap down = Utils.scaleBitmap(bm, 5000, 0), up = Utils.scaleBitmap(bm, 80000, 80000),
                same = Utils.scaleBitmap(bm, 20000, 20000);
        assertEquals("100x50 400x200 200x100", down.getWidth() + "x" + down.getHeight() + " " + up.getWidth() + "x"
                + up.getHeight() + " " + same.getWidth() + "x" + same.getHeight());
    }
}
