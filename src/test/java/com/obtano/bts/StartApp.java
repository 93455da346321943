/*
 * Starts every launcher activity of the app under Robolectric, with AndroidHost acting as the
 * device. For each entry it builds the activity, runs the services the activity started, draws its
 * decor view into a bitmap and saves that bitmap as a PNG. The result is one screenshot file per
 * screen.
 */
package com.obtano.bts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in its host, Robolectric: not a test, run only by the README's start command. With
 * AndroidHost playing the host's part, it starts every MAIN/LAUNCHER activity of the manifest as
 * the launcher would, runs the services they start, and saves a screenshot of each screen to
 * target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        Application app = host.app;
        // setPackage limits the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager()
            .queryIntentActivities(launcher, 0);
        File screens = new File("target/screens");
        // Creates the folder relative to the working directory; the call does nothing when the
        // folder already exists.
        screens.mkdirs();
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // Fails with ClassCastException if a launcher entry is not an Activity.
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.runStartedServices();
            View decor = activity.getWindow().getDecorView();
            // The decor has a size only because setup laid it out; a width or height of 0 would
            // make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(screens, screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on the file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("StartApp: " + name + " started, screen saved to " + png);
        }
    }
}
