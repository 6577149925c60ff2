/*
 * Handles each queued SET_DOWNLOADED on the IntentService worker thread. It finds or loads the
 * map, marks the record and writes the file in one pass. Registering a map loaded here makes later
 * lookups through AudioCacheService share the same in-memory object instead of rereading the file.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file other than the active one: KEY is
 * marked downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, else in the one saved
 * in that file (loaded and registered here; a new map if there is none), and the map is saved.
 * Broadcasts SAVED, ERROR or CANCELLED with all the request's extras. Started with
 * startForegroundService, so it stays in the foreground while it lives.
 */
public class AudioCacheUpdater extends IntentService
{

	LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	private final int notificationId = NotificationIdGenerator.next();

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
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
		startForeground(notificationId, AudioCacheSaver.notification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Any other action is ignored and gets no reply broadcast.
		if (!"com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		final String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.KEY");
		final String path = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.PATH");

		String result = "ERROR";
		try
		{
			final File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null)
			{
				// A missing file starts an empty map; an unreadable file throws before anything is
				// registered and reports ERROR.
				map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// Registered before the cancel check, so even a cancelled request leaves the
				// loaded map registered.
				AudioCacheService.registerCache(fileName, map);
			}

			if (cancelled)
				result = "CANCELLED";
			else
			{
				// Only the name part of PATH is stored; for example,
				// /storage/emulated/0/Download/ab_ep.mp3 gives ab_ep.mp3, which the map resolves
				// against its Downloads directory.
				map.setFileName(key, new File(path).getName());
				map.setDownloaded(key, true);
				// May call the map's status listener, on this worker thread.
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// Written straight to the file under the map's lock, without going through
				// AudioCacheSaver.
				map.write(file);
				result = "SAVED";
			}
		}
		catch (final IOException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		final Intent i = new Intent();
		i.setAction("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied back, so a receiver sees KEY and PATH alongside the
		// result.
		i.putExtras(intent.getExtras());

		broadcastManager.sendBroadcast(i);
	}
}
