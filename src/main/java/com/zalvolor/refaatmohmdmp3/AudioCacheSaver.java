/*
 * Saves one registered cache map per queued intent on the IntentService worker thread, in arrival
 * order. onStartCommand puts the service in the foreground before each request is queued.
 * onDestroy, which IntentService reaches once its queue is empty, removes the notification and
 * marks any remaining work as cancelled. A FILENAME with no registered map gives ERROR without
 * touching the file.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in private storage and broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME. Started with startForegroundService, so it stays in the
 * foreground while it lives.
 */
public class AudioCacheSaver extends IntentService
{

	LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	/**
	 * Taken once per service instance and reused for every startForeground call of that instance.
	 */
	private final int notificationId = NotificationIdGenerator.next();

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification notification(final Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Called on every start, before the request is queued, so the service enters the
		// foreground promptly after startForegroundService.
		startForeground(notificationId, notification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		// Passing true also removes the notification.
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
		// Looked up when the request is handled rather than when it was sent, so a map registered
		// in between is still found.
		final AudioCacheMap map = AudioCacheService.findCache(fileName);

		// Stays ERROR when no map is registered or when the write throws.
		String result = "ERROR";
		if (cancelled)
			result = "CANCELLED";
		else if (map != null)
		{
			try
			{
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			}
			catch (final IOException | JSONException e)
			{
				e.printStackTrace();
			}
		}

		final Intent i = new Intent();
		i.setAction("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is returned, whereas the loader and the updater copy back every extra.
		i.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(i);
	}
}
