/*
 * Robolectric runner that launches the app, waits for its first list to fill, and dumps what the
 * screen shows. The activity class comes from the manifest's launcher intent, and
 * TestServer.waitUntil drives the main looper until a visible ListView has rows. collectTexts then
 * walks the decor view for visible text, and the decor view is drawn into a bitmap saved as PNG;
 * NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.welvarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: starts the stand-in server, launches the
 * manifest's launcher activity as Android would, lets the first tab load from the server, prints
 * the texts the screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Starting the server sets the system property that points the app at it, so this has to
        // run before the activity is built.
        System.out.println("Stand-in server: " + TestServer.start().getBaseUrl());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the launcher intent, so this follows whichever activity
        // the manifest marks as launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final View root = activity.getWindow().getDecorView();
        // Done once any shown ListView has at least one child row; after 15 seconds waitUntil
        // throws.
        TestServer.waitUntil(() -> hasFilledList(root));

        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("The screen shows:\n" + texts);
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static boolean hasFilledList(View view) {
        // Depth-first search that stops at the first match; isShown skips lists inside hidden tabs
        // or under any hidden ancestor.
        if (view instanceof ListView && view.isShown() && ((ListView) view).getChildCount() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasFilledList(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Takes visible, non-empty text views in depth-first child order, one per line, so the
        // output follows the view tree rather than the screen position.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
