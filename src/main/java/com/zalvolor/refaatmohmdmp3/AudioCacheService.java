/*
 * Keeps an in-memory audio cache map of entries keyed by source URI strings (passed as fileName)
 * and tracks which cache file it belongs to, while other services do the saving, loading,
 * downloading and per-file updating when started by intent. Four inner receivers take those
 * services' local broadcasts, update the active map, the set of pending downloads and the
 * active-download count, and re-broadcast results under AudioCache actions. A static registry
 * keeps maps by cache-file name for the whole process, so switching back to a file reuses its map.
 * savingFileName and loadingFileName mark the one save and one load in flight, and replies for any
 * other name are ignored. When the download count reaches zero, the cache is saved if it changed
 * and the foreground notification is removed.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zalvolor.refaatmohmdmp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheApi {

  /**
	 * The default capacity of a new cache map.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

  /**
   * Name of the cache file the active map belongs to. Empty means no file has been chosen, which
   * setCurrent treats as a merge rather than a replace. Downloader broadcasts whose
   * AUDIO_CACHE_FILENAME equals it count as this file's own.
   */
  private String currentFileName = "";
  /**
   * Cache file with a save in flight. startSaver skips another save of the same name, and saver
   * replies for other names are ignored. Any saver reply for it resets it to empty, as do onCreate
   * and onDestroy.
   */
  private String savingFileName;
  /**
   * Cache file with a plain load in flight. loadFile skips a repeat request for it, and loader
   * CANCELLED, FILE_NOT_FOUND and ERROR replies act only when their name matches.
   */
  private String loadingFileName;
  /**
   * A load deferred until the running save ends. The saver receiver starts it on SAVED, CANCELLED
   * or ERROR, then clears it.
   */
  private String pendingLoadFileName = "";
	/**
	 * Created lazily and reused, so progress updates change the same notification instead of
	 * building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
  /**
   * Set in onCreate. Every broadcast this service sends or receives goes through it, so no
   * broadcast method may run before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private AudioCacheApi.StatusListener statusListener;

	/**
	 * Millisecond stamps: a save is due only when the last change is later than the last
	 * successful save. Example: change at 5000 and save at 4000 gives 5000 > 4000, so a save is
	 * due; a SAVED reply at 6000 makes it false until the next change. A fresh instance has both
	 * at 0, and 0 > 0 is false.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

  /**
	 * A record of cache maps that have been loaded or created during the lifetime of this service's
	 * process.
	 */
  private static Map<String, AudioCacheMap> cacheRegistry;

 	/**
 	 * Each showForeground, and each download first seen in a DOWNLOADING broadcast, adds one.
 	 * Each finished, cancelled or failed download in pendingDownloads takes one off, clamped at
 	 * zero. At zero the cache is saved and the notification is removed.
 	 */
 	private int activeDownloads;
  /**
   * URIs whose downloads this service started or first saw in a DOWNLOADING broadcast. It is set
   * to null whenever it empties, and isPending handles null. Membership decides whether a finished
   * download is taken off activeDownloads.
   */
  private Set<String> pendingDownloads;
  /**
   * Posts the notification under the same id that PROGRESS updates use, so later notify calls
   * replace it.
   */
  private void showForeground(Notification n) {
 		++activeDownloads;
 		startForeground(R.id.audio_download_notification, n);
 	}

  /**
   * Does nothing for an empty name, a null map, or a name already being saved. The map is
   * registered under the name before the saver starts, so it can be found by that name with
   * findCache.
   */
  private void startSaver(final String fileName, final AudioCacheMap cache) {
    if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    registerCache(fileName, cache);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);
    // Set before the saver starts so its reply can be matched. Until a reply clears it, another
    // call with this name returns early.
    savingFileName = fileName;
    // ContextCompat calls startForegroundService on Android O and later and startService before
    // that.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Saves the current file only if something has changed since the last successful save.
   */
  private void saveCurrent() {
    if(hasChangedSinceSave()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * The channel id "audio_cache" must match the channel onCreate creates on Android O and later.
   * Ongoing and alert-once keep the progress notification from being dismissed or sounding on
   * every update.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
  	if(notificationBuilder == null) {
  		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
  				.setContentTitle(getString(R.string.status_downloading))
  				.setCategory(Notification.CATEGORY_SERVICE)
  				.setSmallIcon(android.R.drawable.stat_sys_download)
  				.setTicker("")
  				.setOnlyAlertOnce(true)
  				.setOngoing(true)
  				.setShowWhen(false);
  	}
  	return notificationBuilder;
  }

  /**
   * Writes notfound_<name> = true to the private "AudioCacheService" preferences. loadAndMerge
   * reads the same key and skips any file flagged this way. Nothing in this class clears the flag.
   */
  private static void markNotFound(Context context, String fileName) {
    if(fileName == null || fileName.length() <= 0) return;
    SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if(preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if(editor == null) return;
    editor.putBoolean("notfound_"+fileName, true);
    editor.apply();
  }

  /**
   * With a live instance, this saves directly and only if changed. Otherwise it sends SAVE_CACHE
   * with ONLY_IF_CHANGED, which starts the service if needed. A service newly created that way has
   * no recorded change, so it saves nothing.
   */
  static void requestSave(Context context, AudioCacheService service) {
    if(service != null)
      service.saveCurrent();
    else {
      Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Saves the active map under the given name even if it is unchanged. startSaver still skips a
   * name that is already being saved.
   */
  private void save(final String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * With no registered map for the name, an empty map (when merging, the active one) is registered
   * at once and filled from storage later; with one, that map becomes active. Listeners are
   * reattached in both cases so its events go through this instance.
   */
  private void switchCache(String fileName, boolean merge) {
    // With no registered map, when merging into an existing active map, that map is kept and
    // re-registered under the new name, so entries gathered before a file was chosen survive.
    // Otherwise a fresh empty map is made.
    AudioCacheMap cm = findCache(fileName);
    if(cm == null) {
      if(!merge || cacheMap == null)
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cacheMap.statusListener = broadcastStatusListener;
      // Registered before loadFile so that the LOADED reply, which calls switchCache again with
      // merge, finds a map under this name. If that map is another instance, the active one is
      // merged into it.
      registerCache(fileName, cacheMap);
      loadFile(fileName);
    } else {
      cm.deleteListener = deleteListener;
      cm.statusListener = broadcastStatusListener;
      // Only a merging switch combines the found map with the previously active one. A plain
      // switch simply replaces the active map.
      if(merge) {
        if(cacheMap != null && cm != cacheMap) {
          cm.merge(cacheMap);
        }
      }
      cacheMap = cm;
    }
    // Set last, in both branches, so the name and the active map always change together.
    currentFileName = fileName;
  }

  /**
	 * Registers a cache map to this particular session of AudioCacheService.
	 * Caches can be retrieved with findCache; a null cache unregisters the file name.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		// Empty and null names are ignored, so they can never be registered.
		if(fileName == null || fileName.length() <= 0) return;
		// Created on first registration. ConcurrentHashMap rejects null keys and values, which is
		// why a null cache removes the entry instead of storing null.
		if(cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
		if(cacheRegistry != null) {
			if(cache != null)
				cacheRegistry.put(fileName, cache);
			else
				cacheRegistry.remove(fileName);
		}
	}


	/**
	 * Retrieves a registered cache map.
	 *
	 * @return The cached map, if found. Otherwise, null.
	 */
	public static AudioCacheMap findCache(String fileName) {
		// Returns null for a null or empty name, and also before any map has been registered.
		return fileName != null && fileName.length() > 0 && cacheRegistry != null ?
			cacheRegistry.get(fileName) :
			null;
	}

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.CANCELLED");
    // LocalBroadcastManager delivers an intent only to filters that hold all of its categories, so
    // every receiver of these broadcasts must list CATEGORY_DEFAULT.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
	final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
	/**
	 * The generic error has an empty FILE and no ERROR_MESSAGE, which is how receivers tell it
	 * apart from broadcastErrorMessage.
	 */
	final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
	}
  final void broadcastErrorMessage(String fileName, String error) {
    Intent intent = new Intent();
    intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILE", fileName);
    broadcastManager.sendBroadcast(intent);
  }
	final void broadcastDownloaded(String from, String to) {
 		Intent intent = new Intent();
 		intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DOWNLOADED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", from);
 		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", to);
 		broadcastManager.sendBroadcast(intent);
 	}
	final void broadcastDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", from);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }
	/**
	 * Sent by download when the entry is available and its file exists on disk, in place of
	 * starting a download.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
 		Intent intent = new Intent();
 		intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", from);
 		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", to);
 		broadcastManager.sendBroadcast(intent);
	}

  /**
   * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from loadAndMerge
   * requests, and the others come from loadFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      if("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        if(fileName == null || fileName.length() <= 0)
          return;

        boolean merge = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.MERGE_AND_DELETE", false);
        // Merge path: the loaded map is merged with the active map, becomes active and is
        // registered under the current name. The source file is then deleted, flagged not found
        // and dropped from the registry. Example: with current "a" and merge "b", b's map absorbs
        // a's, is stored as "a", file b is deleted and notfound_b is set.
        if(merge) {

          boolean touched = false;
          // A merge reply for the current file itself is ignored, as is one whose name has no
          // registered map.
          if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cm = findCache(fileName);
            if(cm != null) {
              cm.deleteListener = deleteListener;
              cm.statusListener = broadcastStatusListener;
              if(cm != cacheMap) {
                if(cacheMap != null)
                  cm.merge(cacheMap);
              }
              cacheMap = cm;
              registerCache(currentFileName, cacheMap);

              // getFileStreamPath resolves the name inside the app's private files directory.
              File f = getFileStreamPath(fileName);
              String path = f.getAbsolutePath();
              if(f.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override public void onDeleteResult(boolean deleted) {
                    // The result of deleting the merged file is ignored.
                  }
                }).execute(path);
              }

              markNotFound(AudioCacheService.this, fileName);
              if(cacheRegistry != null)
                cacheRegistry.remove(fileName);

              touched = true;
            }
          }

          // The change stamp is set only if a merge happened, so the next saveCurrent writes the
          // combined map under the current name.
          if(touched) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }

          return;
        }

        // A plain LOADED reply is acted on only for the current file. Replies for a file that has
        // since been switched away from are ignored.
        if(fileName.equals(currentFileName)) {
          switchCache(fileName, true);

          if(fileName.equals(pendingLoadFileName))
            pendingLoadFileName = "";

          // Stamps a change so the merged result counts as unsaved.
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);

          loadingFileName = "";
        }

      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        // A cancelled load is reported only for the load in flight, which is then cleared.
        if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.MERGE_AND_DELETE", false);
        // A missing merge source is flagged so loadAndMerge stops asking for it. A missing plain
        // load is reported as the generic error.
        if(merge) {
          markNotFound(AudioCacheService.this, fileName);
        } else if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.MERGE_AND_DELETE", false);
        // Merge failures are dropped without a broadcast, and only the outstanding plain load
        // reports an error.
        if(!merge && fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Handles FileDownloader broadcasts. Each action is handled when the broadcast is tagged with
   * the current cache file or its URI is already in the active map; DOWNLOADED also passes other
   * files' downloads on to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Whether the broadcast belongs to the current cache file
      String cacheFileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.AUDIO_CACHE_FILENAME");
      // True only for broadcasts tagged with the current cache-file name. Downloads requested
      // while another file was current are not counted as the current file's own.
      boolean mine = cacheFileName != null && cacheFileName.equals(currentFileName);

      if("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
  			// Marks the entry DOWNLOADING, which fires the status listener, and re-broadcasts
  			// DOWNLOADING with its target path.
  			if(fromUri != null && fromUri.length() > 0 && (mine || cacheMap.isInCache(fromUri))) {
          String to = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
          // Downloads first seen here are added and counted too, so their later completion is
          // counted as this service's.
          if(!isPending(fromUri)) ++activeDownloads;
          addPending(fromUri);
          broadcastDownloading(fromUri, to);
        }
      }

      if("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (mine || cacheMap.isInCache(fromUri))) {

          String to = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH");

          // Sets the downloaded flag before the status, so listeners told of DOWNLOADED see an
          // entry already marked as downloaded.
          cacheMap.setDownloaded(fromUri, true);
          cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

          // The autoplay PendingIntent is sent only when AUTOPLAY is set. If it has been
          // cancelled, that is ignored.
          if (intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException cex) {
                //nothing
              }
            }
          }

          // Computed before the URI leaves pendingDownloads, because isPending would be false
          // afterwards.
          final boolean cameFromService = (mine || isPending(fromUri));

          // The URI is removed whether or not it is counted, and the set is dropped to null once
          // empty.
          if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          broadcastDownloaded(fromUri, to);

          // Example: two downloads give a count of 2. The first DOWNLOADED leaves 1 with no save,
          // and the second reaches 0, saves if changed and removes the notification through
          // stopForeground(true). Clamping keeps the count from going below zero.
          if(cameFromService) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }

        }

        // Record the download in the cache file it belongs to
        if(!mine) {

          String path = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH");

          if(cacheFileName != null && cacheFileName.length() > 0 &&
             fromUri != null && fromUri.length() > 0 &&
             path != null && path.length() > 0) {
            Intent updateIntent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
              updateIntent.putExtras(intent.getExtras());
            updateIntent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.zalvolor.refaatmohmdmp3.extra.KEY", fromUri);
            updateIntent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
          }

        }

      }

      if("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (mine || cacheMap.isInCache(fromUri))) {

          final long downloadedSize = intent.getLongExtra("com.zalvolor.refaatmohmdmp3.extra.PROGRESS_BYTES", 0);
    			final long totalSize = intent.getLongExtra("com.zalvolor.refaatmohmdmp3.extra.TOTAL_BYTES", 0);
    			final String path = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH");

          String name = "";
    			// Keeps only the last path part for the notification. "/x/cache/song.mp3" becomes
    			// "song.mp3", "C:\a\b.mp3" falls back to '\' and becomes "b.mp3", and a path with
    			// neither separator is shown whole.
    			if(path != null) {
    				name = path;
    				int index = name.lastIndexOf('/');
    				if(index < 0) index = name.lastIndexOf('\\');
    				if(index >= 0) name = name.substring(index + 1);
    			}

          final Notification notification = getNotificationBuilder()
              .setContentText(name)
              .setProgress((int)totalSize, (int)downloadedSize, false)
              .build();
    			// Uses the foreground notification's id, so it updates that notification instead
    			// of adding a second one.
    			notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (mine || cacheMap.isInCache(fromUri))) {

          // A cancellation always updates the status. Only a counted download changes
          // pendingDownloads and activeDownloads.
          cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);

          final boolean cameFromService = mine || isPending(fromUri);

    			if(cameFromService) {

            if(pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }

      if("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (mine || cacheMap.isInCache(fromUri))) {

          // The ERROR status is set before the error broadcast, so status listeners hear about it
          // first.
          cacheMap.setStatus(fromUri, CacheStatus.ERROR);

          // A non-empty message is sent in ERROR_MESSAGE with the URI in FILE; without one, the
          // generic error with an empty FILE is sent.
          final String errorMessage = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.ERROR_MESSAGE");
          if(errorMessage != null && errorMessage.length() > 0) {
            Intent bcast = new Intent();
            bcast.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ERROR");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra("com.zalvolor.refaatmohmdmp3.extra.ERROR_MESSAGE", errorMessage);
            bcast.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(bcast);
          }
          else
            broadcastError();

          // The same bookkeeping as DOWNLOADED and CANCELLED: remove the URI from the pending set,
          // count it off, and at zero save and leave the foreground.
          final boolean cameFromService = mine || isPending(fromUri);

    			if(cameFromService) {

            if(pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Handles AudioCacheSaver replies for the save in flight. lastSaveTime moves only on SAVED, so
   * after a cancelled or failed save the cache still counts as changed and the next saveCurrent
   * tries again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          lastSaveTime = System.currentTimeMillis();

          Intent bcast = new Intent();
          bcast.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.SAVED");
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          bcast.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(bcast);

          // Cleared before the deferred load starts, so a later save of the same name is not
          // skipped.
          savingFileName = "";

          // A load deferred behind the save runs after any of the three outcomes.
          if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadFile(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";

          if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadFile(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";

          if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadFile(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies keyed by KEY and PATH. DOWNLOADED is re-broadcast for every
   * successful update, but only a URI still in pendingDownloads is counted off activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        String from = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.KEY");
        if(from != null && from.length() > 0) {

          String to = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.PATH");

          if (intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException cex) {
                //nothing
              }
            }
          }

          // Only pendingDownloads is consulted here, since these replies carry no current-file
          // tag.
          final boolean cameFromService = isPending(from);

          if(cameFromService) {

            if(pendingDownloads != null) {
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(from, to);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          } else
            broadcastDownloaded(from, to);

        }

      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

        String from = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.KEY");
        if(from != null && from.length() > 0) {

          // A cancelled update broadcasts nothing. It only settles the count for a pending URI.
          final boolean cameFromService = isPending(from);

          if(cameFromService) {

            if(pendingDownloads != null) {
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }

      } else if("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

        String from = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.KEY");
        if(from != null && from.length() > 0) {

          // A failed update also sends no broadcast and only settles the count.
          final boolean cameFromService = isPending(from);

          if(cameFromService) {

            if(pendingDownloads != null) {
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Attached to every map this service makes active. It reports each entry's file deletion as
   * DELETED, or as an error message that includes the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override public void onDeleted(String fromUri, String toPath, boolean wasDeleted) {
      if(wasDeleted)
        broadcastDeleted(fromUri, toPath);
      else
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
    }
  };

  /**
	 * The active cache map.
	 */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

  /**
	 * Broadcasts status changes reported by the cache maps and forwards them to the status listener.
	 */
	private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
		// Any status change from the active map counts as an unsaved change. The status name and
		// URI are broadcast as STATUS_CHANGE before the optional listener is called.
		@Override public void onStatusChanged(final String fileName, CacheStatus status) {

      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
  		intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.STATUS_CHANGE");
  		intent.addCategory(Intent.CATEGORY_DEFAULT);
  		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.STATUS", status.name());
  		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILE", fileName);
  		broadcastManager.sendBroadcast(intent);

      if(statusListener != null)
        statusListener.onStatusChanged(fileName, status);

		}
	};

  @Override
  public final int getProgress(String fileName) {
    // Returns -1 when there is no active map, which is the case after onDestroy.
    return cacheMap != null ? cacheMap.getProgress(fileName) : -1;
  }
	public final void setProgress(String fileName, int progress) {
    if(cacheMap != null)
      cacheMap.setProgress(fileName, progress);
  }
  public final void setProgress(String fileName, int progress, CacheStatus status) {
    if(cacheMap != null)
      cacheMap.setProgress(fileName, progress, status);
  }
  public final void setStatus(String fileName, CacheStatus status) {
    if(cacheMap != null)
      cacheMap.setStatus(fileName, status);
  }
  /**
   * Skips files flagged not found and the current file. Otherwise it asks AudioCacheLoader for the
   * file with MERGE_AND_DELETE, and the loader receiver's merge branch handles the reply.
   */
  public final void loadAndMerge(String fileName) {
    if(fileName.length() <= 0) return;
    if(fileName.length() > 0) {
      boolean notfound = false;
      if(fileName.length() > 0) {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(preferences != null) notfound = preferences.getBoolean("notfound_" + fileName, false);
      }
      if(!notfound)
        if(!fileName.equals(currentFileName)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);
          intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
    }
  }
  /**
   * Switching to the current name does nothing. The first name chosen adopts the active map
   * through a merging switch. Any later change registers and saves the old file under its own name
   * before a plain switch.
   */
  public final void setCurrent(String fileName) {
    if(fileName.length() <= 0) return;
    if(cacheMap != null) {
      if(fileName.equals(currentFileName)) return;
      if(currentFileName == null || currentFileName.length() <= 0) {
        switchCache(fileName, true);
        return;
      }
      registerCache(currentFileName, cacheMap);
      // The save starts before the switch, while currentFileName and cacheMap still refer to the
      // old file.
      save(currentFileName);
    }
    // Also reached when there is no active map, which then goes straight to a plain switch.
    switchCache(fileName, false);
  }
  /**
   * Only QUEUED or DOWNLOADING entries are cancelled. The request carries the current file's name,
   * so the downloader's CANCELLED broadcast is handled as this file's own.
   */
  public final void cancel(String fileName) {
    if(cacheMap == null || fileName == null || fileName.length() <= 0)
      return;
    CacheStatus status = cacheMap.getStatus(fileName);
    if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
      Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fileName);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
      startService(intent);
    }
  }
  /**
   * Returns false when offline or when the entry is not available. Otherwise it returns true at
   * once, and the result arrives later as DELETED or as an error broadcast. If the file is already
   * gone, the entry is reset to READY with no broadcast.
   */
  public final boolean delete(final String fileName) {
    if(cacheMap == null || fileName == null || fileName.length() <= 0 || !NetworkUtils.isConnected()
        || !cacheMap.isAvailable(fileName))
      return false;

    final String path = cacheMap.getFilePath(fileName);
    if(path != null && path.length() > 0) {
      File f = new File(path);
      if(f.exists()) {
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override public void onDeleteResult(boolean deleted) {
            if (deleted) {
              // Runs when the delete task reports its result. The entry is reset only after a real
              // deletion.
              cacheMap.setDownloaded(fileName, false);
              cacheMap.setStatus(fileName, CacheStatus.READY);
              broadcastDeleted(fileName, path);
            }
            else
              broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
          }
        });
        task.execute(path);
      } else {
        cacheMap.setDownloaded(fileName, false);
        cacheMap.setStatus(fileName, CacheStatus.READY);
      }
    }

    return true;
  }

	public final boolean download(String fileName, boolean playWhenComplete) {

		return download(fileName, false, playWhenComplete, null);
	}
	/**
	 * A URI already pending returns true with no new request. An available entry whose file exists
	 * gives READY and ALREADY_IN_CACHE unless force is set. Offline returns false and leaves the
	 * map untouched.
	 */
	public final boolean download(String fileName, boolean force, boolean playWhenComplete, PendingIntent autoplay) {

    if(isPending(fileName)) {
      // Already downloading, bail.
      return true;
    }

    if(cacheMap == null || fileName == null || fileName.length() <= 0)
      return false;

    if(!force && cacheMap.isAvailable(fileName)) {
      String path = cacheMap.getFilePath(fileName);
      File check = new File(path);
      if(check.exists()) {
        cacheMap.setStatus(fileName, CacheStatus.READY);
        broadcastAlreadyInCache(fileName, path);
        return true;
      }
    }

    if (NetworkUtils.isConnected()) {

      final Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();
      // Counts this download and enters the foreground before the downloader is started.
      showForeground(notification);

      cacheMap.setStatus(fileName, CacheStatus.QUEUED);

      // Make sure the directory exists.
      File dir = new File(cacheMap.getDirectory());
      // The result of mkdirs is not checked; it returns false when the directory already exists as
      // well as on failure.
      dir.mkdirs();

      String name = cacheMap.createFileName(fileName);
      // The entry's file name is assigned before TO_PATH is read below, so the path uses the new
      // name.
      cacheMap.setFileName(fileName, name);

      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fileName);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", cacheMap.getFilePath(fileName));
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", playWhenComplete);
      // Tags the request with the current file. If the current file changes before the download
      // finishes, the broadcasts are no longer this file's own and are handed to the updater
      // instead.
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TIMESTAMP", System.currentTimeMillis());
      if(autoplay != null)
        intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY_INTENT", autoplay);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.OVERWRITE", false);
      ArrayList<String> unacceptableTypes = new ArrayList<String>();
      unacceptableTypes.add("text/html");
      intent.putStringArrayListExtra("com.zalvolor.refaatmohmdmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

      startService(intent);

      // showForeground has already counted this download. Once the URI is in the set, the
      // DOWNLOADING handler does not count it a second time.
      addPending(fileName);

      return true;
    }

		return false;
	}

	/**
	 * Safe on a null set or a null name, and returns false for both.
	 */
	final boolean isPending(String fileName) { return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName); }
	private void addPending(String fileName) {
 		// Created lazily. Receivers set it back to null whenever it empties.
 		if(pendingDownloads == null) pendingDownloads = new ArraySet<String>();
 		pendingDownloads.add(fileName);
 	}

  public final void setDownloaded(String fileName, boolean downloaded) {
    if(cacheMap == null)
      return;
    cacheMap.setDownloaded(fileName, downloaded);
  }
	public final boolean isInCache(String fileName) {
		return cacheMap != null ? cacheMap.isInCache(fileName) : false;
	}


	/**
	 * Returns the status of the specified filename.
	 * @param fileName A filename to check.
	 * @return One of the {@link CacheStatus} constants, or {@link CacheStatus#NONE} if there's no cache map.
	 */
	@Override
	public final CacheStatus getStatus(String fileName) {
		return cacheMap != null ? cacheMap.getStatus(fileName) : CacheStatus.NONE;
	}

	/**
	 * Returns whether the cache map reports the specified filename as available.
	 * @param fileName A filename to check.
	 */
	public final boolean isAvailable(String fileName) {
		return cacheMap != null ? cacheMap.isAvailable(fileName) : false;
	}

  public final String getDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

  public final String getFilePath(String fileName) {
		return cacheMap != null ? cacheMap.getFilePath(fileName) : "";
	}

  public final String getFileName(String fileName) {
		return cacheMap != null ? cacheMap.getFileName(fileName) : "";
	}

	public final CacheItem getItem(String fileName) {
    // Returns CacheItem.empty() rather than null when there is no active map.
    return cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty();
  }


  /**
   * Skips a load of the same name already in flight. Starting it clears pendingLoadFileName when
   * that names the same file.
   */
  final void loadFile(String fileName) {
    if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME", fileName);
    loadingFileName = fileName;
    startService(intent);
    if(fileName.equals(pendingLoadFileName))
      pendingLoadFileName = "";
  }

  private void broadcastDownloading(String fromUri, String toPath) {
 		Intent intent = new Intent();
 		intent.setAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DOWNLOADING");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", fromUri);
 		intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TO_PATH", toPath);
 		broadcastManager.sendBroadcast(intent);
 	}

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind gets a ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

    // Must come first, because every receiver below registers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkUtils.init(this);
  	notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

  	// Notification channels exist only from Android O. The channel is low importance, hidden on
  	// the lock screen, and has no badge, lights or vibration.
  	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
  		NotificationChannel notificationChannel = new NotificationChannel(
  				"audio_cache",
  				getString(R.string.audio_manager_notification_channel),
  				NotificationManager.IMPORTANCE_LOW);
  		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
  		notificationChannel.setShowBadge(false);
  		notificationChannel.enableLights(false);
  		notificationChannel.enableVibration(false);
  		notificationManager.createNotificationChannel(notificationChannel);
  	}

    // A null map or the EMPTY instance is replaced with a fresh map before the status listener is
    // attached.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    cacheMap.statusListener = broadcastStatusListener;

    // Each receiver is registered once and kept in a field, so onDestroy can unregister exactly
    // these instances.
    if(downloaderReceiver == null) {
  		IntentFilter intentFilter = new IntentFilter("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADING");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.PROGRESS");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.CANCELLED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.ERROR");
  		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    if(saverReceiver == null) {
  		IntentFilter intentFilter = new IntentFilter("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast.SAVED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast.CANCELLED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheSaver.broadcast.ERROR");
  		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // No save or load can be in flight for a receiver that was just registered, so the markers
        // start empty.
        savingFileName = "";
      }
    }

    if(loaderReceiver == null) {
  		IntentFilter intentFilter = new IntentFilter("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.LOADED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.CANCELLED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheLoader.broadcast.ERROR");
  		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFileName = "";
      }
    }

    if(updaterReceiver == null) {
  		IntentFilter intentFilter = new IntentFilter("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast.SAVED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast.CANCELLED");
  	  intentFilter.addAction("com.zalvolor.refaatmohmdmp3.AudioCacheUpdater.broadcast.ERROR");
  		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
    }

  }

  @Override
	public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

	@Override
	public void onDestroy() {

    // Receivers are unregistered first, so no reply arrives while the service is being torn down.
    // Replies to the save started below therefore reach no receiver of this instance.
    if(downloaderReceiver != null) {
  		broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if(saverReceiver != null) {
  		broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

  	if(loaderReceiver != null) {
  		broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if(updaterReceiver != null) {
  		broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Sync just in case
    saveCurrent();

    // Listeners are detached because the map stays in the static registry and can outlive this
    // instance. After cacheMap is set to null, the API methods return their defaults.
    if(cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Routes on the action. Any action not listed here falls through to the return with no
		// effect.
		String action = intent.getAction();

		if(action.equals("com.zalvolor.refaatmohmdmp3.AudioCache.action.START")) {

      // Starting the service is all that's needed.

		} else if(action.equals("com.zalvolor.refaatmohmdmp3.AudioCache.action.SAVE_CACHE")) {

      String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
      // Falls back to the current file when no name is given. ONLY_IF_CHANGED defaults to false,
      // so a plain SAVE_CACHE saves even an unchanged cache.
      if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      boolean onlyIfChanged = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.ONLY_IF_CHANGED", false);
      if(!onlyIfChanged || hasChangedSinceSave())
        save(fileName);

    } else if(action.equals("com.zalvolor.refaatmohmdmp3.AudioCache.action.LOAD_CACHE")) {

      String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
      // Uses the same fallback to the current file as SAVE_CACHE before starting the load.
      if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      loadFile(fileName);

		} else if(action.equals("com.zalvolor.refaatmohmdmp3.AudioCache.action.SET_ITEM")) {

      // Not handled.

		} else if(action.equals("com.zalvolor.refaatmohmdmp3.AudioCache.action.DOWNLOAD")) {

      final String fileName = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
			// OVERWRITE acts as force, which skips the already-in-cache check in download.
			final boolean force = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.OVERWRITE", false);
      final boolean playWhenComplete = intent.getBooleanExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", false);
      final PendingIntent autoplay = intent.getParcelableExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY_INTENT");

			download(fileName, force, playWhenComplete, autoplay);

		} else if(action.equals("com.zalvolor.refaatmohmdmp3.AudioCache.action.DELETE")) {

			// The FROM_URI extra is used as the cache key to delete.
			final String sourcePath = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
			delete(sourcePath);

		}

		// START_NOT_STICKY: if the process is killed, the service is not recreated unless intents
		// are still pending for it.
		return START_NOT_STICKY;
	}
}
