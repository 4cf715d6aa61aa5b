/*
 * Starts whichever activity the manifest marks as launcher inside Robolectric with native
 * graphics, then draws its window into a PNG and prints every visible text. The static block sets
 * redflower.host before the test body runs. The test resolves the launcher class through the
 * package manager, builds the activity through setup and drains the main looper before rendering
 * and walking the view tree.
 */
package com.alrebex.redflower;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launch example: starts the launcher activity that the manifest names, with the real
 * Application, against the backend stand-in (started here unless -Dredflower.host points at one),
 * saves the rendered screen to target/launch.png and prints the texts on it. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {
    static {
        // Only an unset property is filled in, so a host given with -D is used as it is.
        if (System.getProperty("redflower.host") == null) {
            System.setProperty("redflower.host", StubServer.start(0).baseUrl());
        }
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the class the manifest names is not an Activity.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        // Runs the messages posted during setup, so the drawing includes their effect.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; Bitmap.createBitmap rejects a width or height of
        // zero.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/launch.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println(start.getSimpleName() + " saved to " + out.getAbsolutePath() + "; its texts:");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // isShown is false for a view inside any hidden ancestor, so the texts of hidden panels
        // are skipped.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field whose hint is H prints as "  [H]".
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // Groups are descended even when hidden; their children then fail isShown and print
        // nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
