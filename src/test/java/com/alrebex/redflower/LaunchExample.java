package com.alrebex.redflower;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch example: starts the launcher activity that the manifest names, logs in as the seeded
 * teacher against the backend stand-in running alone (-Dredflower.host=...), and saves the home
 * screen to target/launch-home.png. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        assertNotNull("start the backend stand-in and pass -Dredflower.host", System.getProperty("redflower.host"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(start, launcher).setup().get();
        ((EditText) login.findViewById(R.id.etaccount)).setText("teacher");
        ((EditText) login.findViewById(R.id.etpassword)).setText("123456");
        login.findViewById(R.id.btnlogin).performClick();

        Intent home = null;
        for (long end = System.currentTimeMillis() + 15000; home == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(login).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".MainActivity")) {
                    home = next;
                }
            }
        }
        assertNotNull("login did not reach the home screen", home);
        Activity main = Robolectric.buildActivity(com.alrebex.redflower.ui.MainActivity.class, home).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        View decor = main.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/launch-home.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("home screen saved to " + out.getAbsolutePath());
    }
}
