/*
 * Takes the activity class from the package manager's launch intent at run time, so it follows
 * whatever the manifest names, and drives it through setup as a normal launch would. Native
 * graphics mode lets the window draw real pixels into the bitmap that is saved.
 */
package com.teldeto.alikibanewsong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example, not part of the test run (see README.md): opens the launcher activity the
 * manifest names, with the host's part done as the system would, prints the toolbar title and the
 * rows of the list, and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().withScreenServices();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        host.runStartedServices();

        System.out.println("Toolbar title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out on screen, so rows out of view are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.track_row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.track_row_description)).getText());
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has its size only after setup has laid it out, and the bitmap matches
        // that size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect; the target folder must
            // already exist or the stream cannot be opened.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
