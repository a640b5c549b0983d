/*
 * Gives a visual check of the dashboard instead of assertions. After the start-up work finishes,
 * it reads the five level counts and the due line off the live views, then renders the whole
 * window into a PNG file.
 */
package com.melreno;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: builds the launcher activity, runs its start-up tasks, prints the dashboard
 * and writes a screenshot to target/dashboard.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Tasks.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.runAll();
        MainActivity activity = controller.get();
        // Each value is printed with its view's resource entry name, e.g. card_count_1, so the
        // counts are labelled.
        for (int id : new int[] { R.id.card_count_1, R.id.card_count_2, R.id.card_count_3,
                R.id.card_count_4, R.id.card_count_5 }) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.due_count)).getText());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is non-zero because setup() has
        // already measured the window; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/dashboard.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
