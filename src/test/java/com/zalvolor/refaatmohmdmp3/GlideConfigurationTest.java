/*
 * Checks that Glide, as set up through the app's manifest module, decodes an opaque JPEG into an
 * ARGB_8888 bitmap. It encodes a small blue bitmap as JPEG in memory, loads the bytes through
 * Glide into an 8 by 8 target, and waits on the main looper for the result.
 */
package com.zalvolor.refaatmohmdmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesManifestModuleAndDecodesOpaqueJpegAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so nothing in the image itself calls for ARGB_8888.
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Bitmap[] decoded = new Bitmap[1];
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // Glide decodes on background threads and posts the result to the main thread, so the loop
        // sleeps and idles the main looper for up to 10 s.
        while (decoded[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Glide.with goes through Glide.get; by default Glide 3.7.0 decodes an opaque JPEG as RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
