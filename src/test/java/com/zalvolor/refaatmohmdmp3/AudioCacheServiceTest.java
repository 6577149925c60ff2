/*
 * Drives AudioCacheService under Robolectric, through start intents and direct calls, with a
 * LocalHttpServer as the download source, and checks its broadcasts, files and saved cache data.
 * ServiceHost creates, idles and destroys the services, and the recorder turns every local
 * broadcast into a short string in events, which the tests then compare. Downloads run off the
 * main thread, so the tests either idle the host or poll with until. Cache state is kept in files
 * in the app's files directory and read back with AudioCacheMap.read to check what was written.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvolor.refaatmohmdmp3.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action, broadcast and extra name below.
     */
    private static final String X = "com.zalvolor.refaatmohmdmp3.";
    private static final String URL = "http://127.0.0.1/episode.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(context);
    private final List<String> events = new ArrayList<>();

    /**
     * Records the cache's broadcasts, and at each download PROGRESS the notification it showed.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Only the part after the last dot is kept, so AudioCache.broadcast.DOWNLOADED is
            // recorded as DOWNLOADED.
            String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (event.equals("PROGRESS")) {
                // The notification is read inside the receiver, so it shows what was on screen at
                // that broadcast; for a 5000-byte file the last entry reads PROGRESS 5000/5000.
                Notification n = shadowOf(context.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                event += " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            } else if (event.equals("STATUS_CHANGE")) {
                event += " " + intent.getStringExtra(X + "extra.STATUS");
            } else if (intent.hasExtra(X + "extra.FILENAME")) {
                event += " " + intent.getStringExtra(X + "extra.FILENAME");
            }
            events.add(event);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter holds every category the intent has, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void stop() {
        host.destroy(AudioCacheService.class);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    }

    private void start(String action, String extra, String value) {
        // The intent names AudioCacheService explicitly, so the action string only selects the
        // command. The tests expect host.idle to return once that command's work is done, since
        // they read the downloaded file right afterwards.
        context.startService(new Intent(X + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value));
        host.idle();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so
        // broadcasts posted from other threads reach the recorder.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more fails the test if the condition never became true in time.
        assertTrue(done.getAsBoolean());
    }

    private AudioCacheMap saved(String fileName) throws Exception {
        // A capacity of 8 is enough for the few URLs a test writes.
        return AudioCacheMap.read(context.getFileStreamPath(fileName), 8);
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThereThenDeletesIt() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            String url = server.serve("/one.mp3", new byte[5000], "audio/mpeg");
            start("DOWNLOAD", "FROM_URI", url);
            AudioCacheService service = host.service(AudioCacheService.class);
            // The file is expected directly in the service's cache directory, and its length shows
            // that all 5000 bytes arrived.
            File file = new File(service.getFilePath(url));
            assertEquals(service.getDirectory(), file.getParent());
            assertEquals(5000, file.length());
            assertTrue(service.isAvailable(url));
            assertTrue(events.containsAll(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
                    "PROGRESS 5000/5000", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED")));
            // Once the download has ended, the service must have left the foreground.
            assertTrue(shadowOf(service).isForegroundStopped());

            events.clear();
            start("DOWNLOAD", "FROM_URI", url);
            // A second request for a cached URL goes straight to READY and ALREADY_IN_CACHE, with
            // no QUEUED, DOWNLOADING or PROGRESS, and again leaves the foreground.
            assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
            assertTrue(shadowOf(service).isForegroundStopped());

            start("DELETE", "FROM_URI", url);
            // Deletion finishes on another thread, so the test waits for DELETED before it checks
            // the file.
            until(() -> events.contains("DELETED"));
            assertFalse(file.exists());
            assertFalse(service.isAvailable(url));
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            String url = server.serve("/two.mp3", new byte[100000], "audio/mpeg");
            // Holding the path makes the server send 50000 bytes and then stall, so the download
            // is still running when it is cancelled.
            server.hold("/two.mp3");
            AudioCacheService service = host.service(AudioCacheService.class);
            // Calling download directly only queues the work; startPending starts it without
            // waiting for it to end, which the held response would block.
            service.download(url, false);
            host.startPending();
            until(() -> events.contains("STATUS_CHANGE DOWNLOADING"));
            service.cancel(url);
            // This delivers the cancel while the download is still stalled.
            host.startPending();
            // Releasing lets the server finish, so the download thread can see the cancel and end;
            // host.idle then waits for that.
            server.release("/two.mp3");
            host.idle();
            assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
            assertTrue(events.contains("STATUS_CHANGE CANCELLED"));
            assertFalse(service.isAvailable(url));
        }
    }

    @Test
    public void savedCacheComesBackInANewService() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Set before any cache is chosen: the first one chosen takes it in.
        service.setProgress(URL, 4000, CacheStatus.PAUSED);
        service.setCurrent("saved.dat");
        host.idle(); // the first load ends before the save, so it cannot read the saved file
        // An empty file name saves to the current cache, as the SAVED saved.dat event confirms.
        start("SAVE_CACHE", "FILENAME", "");
        assertTrue(events.contains("SAVED saved.dat"));

        // restart gives a new service instance, so the values can only come back through the saved
        // file.
        service = host.restart(AudioCacheService.class);
        AudioCacheService.registerCache("saved.dat", null); // as in a new process
        service.setCurrent("saved.dat");
        host.idle();
        assertTrue(events.contains("LOADED saved.dat"));
        assertEquals(4000, service.getProgress(URL));
        assertEquals(CacheStatus.PAUSED, service.getStatus(URL));
    }

    @Test
    public void loadAndMergeFoldsTheOtherFileIntoTheCurrentOne() throws Exception {
        // Written straight to disk through AudioCacheMap, so the service sees old.dat only when it
        // merges it.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress(URL, 1000);
        old.write(context.getFileStreamPath("old.dat"));
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrent("merged.dat");
        service.setProgress(URL + "2", 2000);
        service.loadAndMerge("old.dat");
        host.idle();
        assertTrue(events.contains("LOADED old.dat"));
        // The merged-in file is expected to be deleted afterwards, off the main thread, which is
        // why the test polls.
        until(() -> !context.getFileStreamPath("old.dat").exists());

        // Saving by name writes the current cache to merged.dat, and its entries then come from
        // both sources: 1000 from old.dat and 2000 set directly.
        start("SAVE_CACHE", "FILENAME", "merged.dat");
        assertEquals(1000, saved("merged.dat").getProgress(URL));
        assertEquals(2000, saved("merged.dat").getProgress(URL + "2"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            String url = server.serve("/three.mp3", new byte[3000], "audio/mpeg");
            AudioCacheService service = host.service(AudioCacheService.class);
            service.setCurrent("first.dat");
            service.download(url, false);
            // The current cache changes before the download runs, so the finished download must be
            // recorded in first.dat and not in the cache now in use.
            service.setCurrent("second.dat");
            host.idle();
            assertTrue(events.contains("DOWNLOADED"));
            assertTrue(saved("first.dat").isAvailable(url));
            assertFalse(service.isAvailable(url));
        }
    }
}
