/*
 * Renders the app's launcher screen to a PNG and prints what it shows. It resolves the launch
 * intent to an Activity class, runs that activity through setup, draws its decor view into a
 * bitmap and then lists every TextView's text.
 */
package com.drarerel.ring;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The app's start (README): Robolectric, the host, creates the Application from the manifest and
// starts the launcher activity found through its MAIN/LAUNCHER filter; its screen goes to
// target/launcher.png. Not part of the normal test run.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; the qualifiers give a 360x640 dp screen at xhdpi,
        // which is 2 px per dp.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + app.getClass().getName() + ", launcher " + type.getName());
        for (View v : RingTest.views(screen)) {
            if (v instanceof TextView) System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
