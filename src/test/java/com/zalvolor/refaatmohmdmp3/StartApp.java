/*
 * Builds the launcher activity under Robolectric with native graphics, waits on the ServiceHost,
 * then sizes the window's root view to a fixed 720x1280. It then walks the list's view tree for
 * text and renders the root view into a same-sized bitmap. Layout must happen before drawing.
 */
package com.zalvolor.refaatmohmdmp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * The start example (see README): launches the launcher screen under Robolectric, prints the
 * episode list and writes a PNG of the screen to target/podcast21633.png. Its name keeps it out of
 * the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        Podcast21633 activity = Robolectric.buildActivity(Podcast21633.class).setup().get();
        // The activity is set up first; the list is read only after idle() returns.
        host.idle();
        View list = activity.findViewById(R.id.list);
        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force 720x1280 whatever the content wants, so the layout does not depend
        // on the screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        System.out.println("Podcast21633 shows:");
        // Throws ClassCastException if R.id.list is not a ViewGroup.
        print((ViewGroup) list);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target/podcast21633.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Visits children depth-first in index order, printing only TextViews with the same two-space
     * indent at any depth. Other leaf views are skipped.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                System.out.println("  " + ((TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                print((ViewGroup) child);
            }
        }
    }
}
