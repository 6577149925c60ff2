/*
 * Handles one load per queued intent on the IntentService worker thread, so loads never overlap.
 * The map is read with the service's default capacity. A saved file holding more items than that
 * capacity therefore keeps only its last ones, and the rest are evicted as they are read.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in private storage, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{

	LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		// A load still running when the service goes reports CANCELLED and registers nothing.
		cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");

		String result;
		try
		{
			// A missing file throws FileNotFoundException, which becomes FILE_NOT_FOUND. An empty
			// or malformed file, or an unknown status name, throws JSONException or
			// IllegalArgumentException, which becomes ERROR.
			final AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.defaultCacheSize());
			// Checked after the read, so a map read while the service was going away is dropped
			// instead of registered.
			if (cancelled)
				result = "CANCELLED";
			else
			{
				AudioCacheService.registerCache(fileName, map);
				result = "LOADED";
			}
		}
		catch (final FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (final IOException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		final Intent i = new Intent();
		i.setAction("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied back, so a receiver gets exactly what it sent.
		i.putExtras(intent.getExtras());

		broadcastManager.sendBroadcast(i);
	}
}
