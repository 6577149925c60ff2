/*
 * Downloads one URL per queued intent to a file on a worker thread and reports each stage through
 * local broadcasts that carry the caller's extras: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras, and downloadFile holds a WiFi lock while
 * DownloadHelper copies the bytes and feeds totals and progress to a ProgressListener. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets the volatile cancelled
 * flags that the worker reads. fromUri and timestamp record the current request so that a cancel
 * can be matched to it.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{

	/**
	 * Set in onCreate; every broadcast below goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Source URL and timestamp of the request being handled, written by the worker and read by
	 * onStartCommand to decide whether a cancel matches.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	private volatile boolean cancelled;

	/**
	 * Listener of the current download; onStartCommand and onDestroy set its own cancelled flag so
	 * that the running copy sees the cancel.
	 */
	volatile ProgressListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null on missing parameters or an I/O error. When toPath is a
	 * directory, the file name is guessed from the URL, so a URL ending in song.mp3 gives
	 * dir/song.mp3. With overwrite false, an existing file is returned at once, with no download
	 * and no DOWNLOADING broadcast.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent)
	{
		if (fromUri != null && toPath != null)
		{
			File path = new File(toPath);
			if (path.isDirectory())
			{
				final String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				path = new File(path, fileName);
			}
			if (!overwrite && path.exists())
				return path;

			// Acquire a WiFi lock
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try
			{
				if (wifiLock != null)
				{
					// Not reference counted, so the single release in finally frees the lock
					// however many times acquire ran.
					wifiLock.setReferenceCounted(false);
					try
					{
						// A failure to acquire is only logged; the download goes on without the
						// lock.
						wifiLock.acquire();
					}
					catch (final UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				// Notify receivers that download is starting
				{
					final String absoluteToPath = path.getAbsolutePath();

					final Intent i = new Intent();
					i.setAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The caller's extras are copied first, so the FROM_URI and TO_PATH put after
					// them win over any keys with the same names.
					if (intent != null)
						i.putExtras(intent.getExtras());
					i.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fromUri);
					i.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", absoluteToPath);

					broadcastManager.sendBroadcast(i);
				}

				// Download
				progressListener = new ProgressListener(fromUri, new Intent(intent));
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				final HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null)
				{
					// Throwing FileNotFoundException sends a rejected content type through the
					// IOException handler below, so it becomes an ERROR broadcast and a null
					// result.
					if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
					DownloadHelper.download(connection, path, progressListener);
				}
				// Also reached when openConnection returns null; no bytes are copied then, but the
				// path is still returned.
				return path;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				// Notify receivers that there was an error
				broadcastError(fromUri, e.getMessage(), intent);
			}
			finally
			{
				// Release the WiFi lock
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}

		// Reached on missing parameters or after an I/O error.
		return null;
	}

	/**
	 * Sends CANCELLED with the caller's extras and the given URL.
	 */
	private void broadcastCancelled(final String fromUri, final Intent extras)
	{
		final Intent intent = new Intent();
		intent.setAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null)
			intent.putExtras(extras.getExtras());
		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with the caller's extras, the URL and the message.
	 */
	private void broadcastError(final String fromUri, final String errorMessage, final Intent extras)
	{
		final Intent intent = new Intent();
		intent.setAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null)
			intent.putExtras(extras.getExtras());
		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stopping the service marks the running download as cancelled, so reportProgress hands
		// that flag back to the copy.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Cancelling is handled in onStartCommand.
		if ("com.zalvolor.refaatmohmdmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored in fields rather than locals so that onStartCommand can compare a later cancel
		// against this request; a missing timestamp reads as 0.
		fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.zalvolor.refaatmohmdmp3.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zalvolor.refaatmohmdmp3.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.OVERWRITE", true);

		// A bad request gets an ERROR broadcast without touching the network.
		if (this.fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Download the file
		final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked before the result, so a cancel during the copy yields CANCELLED even if a file
		// path came back.
		if (cancelled)
		{
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null file means downloadFile has already broadcast any error, so nothing more is sent.
		if (toFile != null)
		{
			// Notify receivers that download has completed
			final String absoluteToPath = toFile.getAbsolutePath();

			final Intent i = new Intent();
			i.setAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				i.putExtras(intent.getExtras());
			i.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fromUri);
			i.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", absoluteToPath);

			broadcastManager.sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals("com.zalvolor.refaatmohmdmp3.FileDownloader.action.CANCEL"))
			{
				final String fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.zalvolor.refaatmohmdmp3.extra.TIMESTAMP", 0);
				// A timestamp of 0 on either side matches any request; otherwise the cancel must
				// not be older than the request. For example, a cancel stamped 150 is ignored
				// while a download stamped 200 runs, and one stamped 200 or later stops it.
				final boolean validCancel = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

				// A cancel without FROM_URI stops whatever is running; one with a URL must name
				// the current non-empty URL and pass the timestamp test.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validCancel))
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Takes the total size and progress counts from DownloadHelper.download and answers each
	 * report with whether to stop.
	 */
	final class ProgressListener implements DownloadHelper.DownloadListener
	{

		private String url;
		private Intent sourceIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(final String url, final Intent sourceIntent)
		{
			this.url = url;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getChunkSize()
		{
			// Returns 5% of the total, but never less than 2097152: a total of 100000000 gives
			// 5000000, while 10000000 gives 500000, so 2097152 is used. Before setTotalBytes runs,
			// the total is 0 and 2097152 applies.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean reportProgress(final long bytesCopied)
		{
			// No PROGRESS broadcast is sent after a cancel; the returned flag is the cancel signal
			// handed back to the download loop.
			if (!cancelled)
			{
				final Intent intent = new Intent();
				intent.setAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					intent.putExtras(sourceIntent.getExtras());
				intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", url);
				intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PROGRESS_BYTES", bytesCopied);
				intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TOTAL_BYTES", totalBytes);

				broadcastManager.sendBroadcast(intent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

	}

}
