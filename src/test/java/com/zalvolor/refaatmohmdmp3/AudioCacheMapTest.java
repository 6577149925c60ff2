/*
 * Checks that an AudioCacheMap with room for two entries pushes out the least recently used one
 * when a third URL arrives, deleting that entry's file and reporting it to the listener.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastCapacityTheLeastRecentlyUsedGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each removed URL with its deleted flag; a capacity of 2 means a
        // third URL overflows the map.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, wasDeleted) -> deleted.add(from + " " + wasDeleted));
        String a = "http://host/a/episode.mp3", b = "http://host/b/episode.mp3";
        new File(map.getDirectory()).mkdirs();
        for (String url : new String[]{a, b}) {
            // Same last segment: the names must still differ.
            assertTrue(new File(map.getDirectory(), map.createFileName(url)).createNewFile());
            map.setFileName(url, map.createFileName(url));
            map.setDownloaded(url, true);
        }
        // Reading a's status counts as a use, which leaves b as the least recently used entry.
        map.getStatus(a);
        // Recording progress for a new URL adds the third entry, and b is the one pushed out.
        map.setProgress("http://host/c.mp3", 1000);

        assertEquals(List.of(b + " true"), deleted);
        assertFalse(map.isInCache(b));
        assertFalse(new File(map.getDirectory(), map.createFileName(b)).exists());
        assertTrue(map.isAvailable(a));
    }
}
