/*
 * The start command (see the README): starts the app under Robolectric through the manifest's
 * launcher intent, on the sample library (or the folder given as -Dlibrary), lets the main looper
 * run until the first screen settles, and writes a PNG of the screen to target/start.png (or the
 * file given as -Dpng). Not part of the default test run.
 */
package com.calvenor.soundifya.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)

public class StartApp {

    @Test
    public void start() throws Exception {
        String showTutorial = System.getProperty("tutorial", "");
        if (!showTutorial.isEmpty()) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putBoolean("ShowTut", Boolean.parseBoolean(showTutorial)).commit();
        }
        Activity activity = Host.launch();
        File png = new File(System.getProperty("png", "target/start.png")).getAbsoluteFile();
        writePng(activity.getWindow().getDecorView(), png);
        System.out.println("start: " + activity.getLocalClassName() + " shown; screen written to " + png);
    }

    /** Draws the view at its laid-out size into a PNG file. */
    public static void writePng(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
