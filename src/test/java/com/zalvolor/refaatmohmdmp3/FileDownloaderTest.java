/*
 * Runs FileDownloader under Robolectric against a LocalHttpServer and checks both the order of the
 * broadcasts it sends and what ends up on disk. setUp registers one receiver for the DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, kept in arrival order in received, and
 * actions reduces them to their short names. Each test builds a start intent with download, sends
 * it and lets ServiceHost run it. The cases cover a multi-chunk download, a folder target, bad
 * parameters, a rejected type, an HTTP error, cancelling, and an existing file that is kept.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{

	/**
	 * Prefixes of the extra keys and of the downloader's broadcast actions.
	 */
	private static final String X = "com.zalvolor.refaatmohmdmp3.extra.";
	private static final String B = "com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private ServiceHost host;
	private LocalHttpServer server;
	private File file;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost(context);
		server = new LocalHttpServer();
		// One target file in the cache directory, shared by every step of a test.
		file = new File(context.getCacheDir(), "episode.mp3");
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" })
			filter.addAction(B + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context c, final Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Intent download(final String url)
	{
		// TO_PATH is the full target path; tests replace it or add more extras on the returned
		// intent.
		return new Intent(context, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", file.getPath());
	}

	private List<String> actions()
	{
		final List<String> actions = new ArrayList<>();
		for (final Intent intent : received)
			actions.add(intent.getAction().substring(B.length()));
		return actions;
	}

	@Test
	public void downloadsFileWithProgressEveryChunk() throws Exception
	{
		// 2 MiB plus 1000 bytes, expected as one PROGRESS at 2097152 bytes after the first chunk
		// and one at 2098152 for the rest.
		final byte[] body = new byte[2097152 + 1000];
		// A fixed seed gives the same bytes on every run, so any mismatch can be reproduced.
		new Random(7).nextBytes(body);
		final String url = server.serve("/episode.mp3", body, "audio/mpeg");

		context.startService(download(url));
		host.idle();

		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		assertEquals(2097152, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(body.length, received.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(body.length, received.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
		// DOWNLOADED reports the absolute path of the file that was written.
		assertEquals(file.getAbsolutePath(), received.get(3).getStringExtra(X + "TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));

		// A folder as the target gets the file named after the URL.
		received.clear();
		context.startService(download(url).putExtra(X + "TO_PATH", context.getFilesDir().getPath()));
		host.idle();
		// received.get(3) is again the DOWNLOADED broadcast, coming after DOWNLOADING and two
		// PROGRESS.
		assertEquals(new File(context.getFilesDir(), "episode.mp3").getAbsolutePath(), received.get(3).getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void missingPathUnacceptableTypeAndHttpErrorGiveErrorAndNoFile()
	{
		// Without TO_PATH the request is rejected before any download starts, so ERROR is the only
		// broadcast.
		context.startService(new Intent(context, FileDownloader.class).putExtra(X + "FROM_URI", server.url("/a.mp3")));
		host.idle();
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals(context.getString(R.string.error_invalid_parameters), received.get(0).getStringExtra(X + "ERROR_MESSAGE"));

		received.clear();
		final String page = server.serve("/page", "<html></html>".getBytes(), "text/html; charset=utf-8");
		// The served type carries a charset, yet the expected ERROR shows that text/html in the
		// list still matches it.
		context.startService(download(page).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		host.idle();
		// The type can only be checked against the response, so DOWNLOADING is sent first.
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
		assertFalse(file.exists());

		received.clear();
		// The server answers 404 for a path it does not serve.
		context.startService(download(server.url("/missing.mp3")));
		host.idle();
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
		assertFalse(file.exists());
	}

	@Test
	public void cancelForRunningUriGivesCancelledAndNoFile() throws Exception
	{
		final String url = server.serve("/long.mp3", new byte[100000], "audio/mpeg");
		// Held before the request, so the response stops at 50000 bytes and the download keeps
		// running.
		server.hold("/long.mp3");
		// TIMESTAMP 1000 tags this request; the cancels below only stop it when they carry the
		// same value.
		context.startService(download(url).putExtra(X + "TIMESTAMP", 1000L));
		// Starts the command without waiting for it to finish, which would block on the held
		// response.
		host.startPending();
		// The copy has begun once its part file exists; the server then holds the second half.
		final File part = new File(file.getPath() + ".part");
		// Polls for up to 10 s; the assertion fails the test if the part file never appears.
		for (final long end = System.currentTimeMillis() + 10000; !part.exists(); Thread.sleep(10))
			assertTrue("download did not start", System.currentTimeMillis() < end);

		// Another URI, or an older request of the same URI, is not cancelled.
		final Intent cancel = new Intent(context, FileDownloader.class).setAction("com.zalvolor.refaatmohmdmp3.FileDownloader.action.CANCEL");
		context.startService(new Intent(cancel).putExtra(X + "FROM_URI", server.url("/other.mp3")));
		context.startService(new Intent(cancel).putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 900L));
		host.startPending();
		// Idling the main looper delivers any broadcast the two cancels caused, before the check
		// that none was CANCELLED.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(actions().contains("CANCELLED"));

		context.startService(new Intent(cancel).putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 1000L));
		host.startPending();
		// Released only after the matching cancel, so the download thread wakes up, sees the
		// cancel and cleans up.
		server.release("/long.mp3");
		host.idle();

		assertTrue(actions().contains("CANCELLED"));
		assertFalse(actions().contains("DOWNLOADED"));
		assertFalse(actions().contains("ERROR"));
		// A cancelled download leaves neither the target nor its .part file.
		assertFalse(file.exists());
		assertFalse(part.exists());
	}

	@Test
	public void existingFileWithoutOverwriteIsDownloadedWithoutRequest() throws Exception
	{
		Files.write(file.toPath(), "kept".getBytes());
		// Nothing is served there: a request would end in an ERROR.
		context.startService(download(server.url("/episode.mp3")).putExtra(X + "OVERWRITE", false));
		host.idle();

		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
	}
}
