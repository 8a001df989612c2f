/*
 * Launches the app from StartupActivity with a MAIN intent and follows each activity it starts
 * until none is started for three seconds, then draws the screen it ended on into target/start.png
 * and prints that screen's class. Native graphics mode is what makes the drawn bitmap hold real
 * pixels.
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the server stand-in, launches StartupActivity as Android does
 * from the launcher, follows each screen that the app opens, then saves target/start.png of the
 * screen it lands on and prints its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends ServerTest {

    @Test
    public void launch() throws Exception {
        Activity shown = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        while (true) {
            Intent next = null;
            // Idles the main looper every 10 ms and checks for a newly started activity; three
            // seconds without one ends the chain of screens.
            for (long end = System.currentTimeMillis() + 3000; next == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) break;
            // Builds the started class by name with the same intent, so its extras reach the new
            // screen, and it becomes the one that will be drawn.
            shown = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        View view = shown.getWindow().getDecorView();
        // Setup has laid out the decor view, so its width and height give the bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] shown: " + shown.getClass().getName() + ", screenshot target/start.png");
    }
}
