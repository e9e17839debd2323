/*
 * Launches one screen, MainActivity unless the screen system property names another, and signs in
 * a profiled user first for any screen other than MainActivity. It then draws the window into a
 * bitmap, saves it as a PNG under target/screenshots and prints each visible, non-empty text.
 * Native graphics mode makes the draw produce real pixels.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not part of the test run: launches MainActivity against the backend stand-in,
 * writes a screenshot of the first screen and prints the texts it shows.
 * mvn -B -q test -Dtest=LaunchApp [-Dscreen=com.jaltalia.jaltalia.SettingActivity]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        Class<?> screen = Class.forName(System.getProperty("screen", MainActivity.class.getName()));
        if (screen != MainActivity.class) signIn(person("me@example.org", "Me", "1990-05-17", "female"), "Me");
        View root = open(screen.asSubclass(android.app.Activity.class)).getWindow().getDecorView();
        // One idle pass, then half a second for background loads, then idling until the decor view
        // has been laid out with a width.
        waitFor(() -> true);
        Thread.sleep(500);
        waitFor(() -> root.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + screen.getSimpleName() + ".png");
        // Creates target/screenshots if it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Skips a hidden view together with its children; the rest is walked depth-first in child
        // order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
