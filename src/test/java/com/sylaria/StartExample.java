/*
 * Launches OdooActivity with a launcher intent against a local TestServer and follows the
 * hand-over to the login screen on a fresh install. It then renders the resulting window into a
 * PNG file.
 */
package com.sylaria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sylaria.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, on Robolectric as its host, and saves what the screen
 * shows to target/start.png. Not a test (surefire skips it by name); run it with
 * {@code mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        // Started by hand rather than by a rule, and stopped in the finally block even when
        // launching or saving fails.
        TestServer server = TestServer.start();
        try {
            System.out.println("Stand-in server: " + server.url());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(OdooActivity.class, launch).setup().get();
            // On a fresh install OdooActivity hands over to the login screen: follow it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The hand-over is followed only when the launched activity finished itself and
            // started another one.
            if (activity.isFinishing() && next != null) {
                // The class is loaded from the intent's component name, so any hand-over target
                // can be built.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
            // Runs the work posted to the main thread before the window is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            // Resolved against basedir when that system property is set, otherwise against the
            // working directory.
            File png = new File(System.getProperty("basedir", "."), "target/start.png");
            save(activity.getWindow().getDecorView(), png);
            System.out.println("Saved " + activity.getClass().getSimpleName() + " to " + png);
        } finally {
            server.stop();
        }
    }

    private static void save(View view, File file) throws Exception {
        // The bitmap matches the decor view's laid-out size, which follows the class's screen
        // qualifiers. NATIVE graphics mode lets draw fill real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
