/*
 * Draws each scrim-inset layout into a bitmap and checks that the insetForeground colour fills
 * only the inset strips. NATIVE graphics mode makes Canvas drawing produce real pixels. Before
 * fitSystemWindows, the top strip is transparent.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * Opaque red, so a painted pixel compares equal to Color.RED.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.insetForeground, "#FFFF0000").build();

    @Test
    public void frameLayoutDrawsScrimInInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(0, draw(layout).getPixel(50, 5));
        // Insets of 10 at the top and 20 at the bottom of a 200-pixel height put y 5 and y 190
        // inside them and y 100 outside.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        assertScrimInInsets(draw(layout));
    }

    @Test
    public void linearLayoutDrawsScrimInInsets() {
        ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(0, draw(layout).getPixel(50, 5));
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        assertScrimInInsets(draw(layout));
    }

    private static Bitmap draw(View layout) {
        // An exact 100 × 200 measure and layout, matching the bitmap, so pixel coordinates line up
        // with the view.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertScrimInInsets(Bitmap bitmap) {
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 190));
        assertEquals(0, bitmap.getPixel(50, 100));
    }
}
