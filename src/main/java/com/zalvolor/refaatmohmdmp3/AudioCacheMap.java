/*
 * Keeps each audio URL's cache record in an access-ordered LinkedHashMap. Every get or put moves
 * that URL to the most recent end, so removeEldestEntry can evict the least recent one. The
 * synchronized methods share this map's lock, so callers on different threads see whole records.
 * Because item() creates missing records, every setter is also an access and may evict another
 * record. Records are saved and read back as JSON, and merge folds a newer map into this one field
 * by field.
 */
package com.zalvolor.refaatmohmdmp3;

import android.net.Uri;
import android.os.Environment;

import com.zalvolor.refaatmohmdmp3.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items keyed by URL, least recently used first. Past its capacity the least recently
 * used item goes, and its downloaded file with it. Saved as a JSON array of the items' fields.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean wasDeleted);
    }

    /**
     * With capacity 0, each record put into EMPTY is evicted straight away, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called inside setStatus while this map's lock is held.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75 are the usual initial size and load factor; true selects access order, so
        // get refreshes a URL as well as put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each new key is inserted; for example, with capacity 3 a fourth URL
                // makes size 4 > 3, so the least recently used record is removed and its file
                // deleted.
                if (size() <= capacity) {
                    return false;
                }
                // The file is deleted before the record leaves the map, inside whichever
                // synchronized call made the insertion.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        // There is nothing to delete for a record that was never downloaded or has no file name.
        if (!item.downloaded || item.fileName.length() == 0) {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        if (file.exists()) {
            // The listener hears both outcomes; wasDeleted is false when File.delete failed.
            boolean deleted = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(item.url, file.getPath(), deleted);
            }
        }
    }

    /**
     * The item for the URL, created when absent.
     */
    private CacheItem item(String url) {
        // items.get counts as an access, so looking up an existing record also makes it the most
        // recent.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean isInCache(String fileName) {
        // containsKey is not an access in a LinkedHashMap, so this check leaves the eviction order
        // unchanged.
        return items.containsKey(fileName);
    }

    public synchronized boolean isAvailable(String fileName) {
        CacheItem item = items.get(fileName);
        // The file on disk is checked too, so a record marked downloaded whose file was removed
        // outside this map reads as not available.
        return item != null && item.downloaded && item.fileName.length() > 0
                && new File(getDirectory(), item.fileName).exists();
    }

    public synchronized CacheStatus getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        // A URL with no record reports NONE, and no record is created for it.
        return item != null ? item.status : CacheStatus.NONE;
    }

    /**
     * Tells the status listener only when the status changes.
     */
    public synchronized void setStatus(String fileName, CacheStatus status) {
        CacheItem item = item(fileName);
        // Setting the same status again is silent; for example, PLAYING then PLAYING fires the
        // listener once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    }

    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    public synchronized int getProgress(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown URL gives 0, the same as a record at its start.
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }

    public synchronized void setProgress(String fileName, int progress, CacheStatus status) {
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    public String getDirectory() {
        // Files live in the shared public Downloads directory on external storage, not in app
        // storage, and every path is resolved against it on each call.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * The URL's last path segment made safe for a file name, prefixed with the URL's hash so that
     * episodes with the same segment get different files.
     */
    public String createFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        // For example, a last segment of "ep 1.mp3" becomes the hash in hex, then "_ep_1.mp3";
        // every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore. A URL with no path segment gives the hash followed by a lone underscore.
        return Integer.toHexString(url.hashCode()) + "_" + (segment != null ? segment.replaceAll("[^\\w.-]", "_") : "");
    }

    public synchronized void setFileName(String fileName, String name) {
        item(fileName).fileName = name;
    }

    public synchronized String getFileName(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.fileName : "";
    }

    public synchronized String getFilePath(String fileName) {
        String name = getFileName(fileName);
        // Empty when the record has no file name; the path is not checked for existence.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // Never null; an unknown URL yields CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    private synchronized List<CacheItem> snapshot() {
        // A copy taken under the other map's own lock, so merge never holds two maps' locks at
        // once.
        return new ArrayList<>(items.values());
    }

    /**
     * Takes in the other map's items, which the service always holds newer than this map's: an
     * item this map lacks is added, and for one both have, each field the other map has set (a
     * file name, the downloaded flag, a status other than NONE, a position) replaces this one's.
     */
    public void merge(AudioCacheMap other) {
        // The snapshot is taken before this map is locked, so two maps merging into each other
        // cannot deadlock.
        List<CacheItem> others = other.snapshot();
        synchronized (this) {
            for (CacheItem theirs : others) {
                // item() creates missing records and refreshes existing ones, so the merged URLs
                // become the most recent and may evict this map's older records.
                CacheItem mine = item(theirs.url);
                if (theirs.fileName.length() > 0) {
                    mine.fileName = theirs.fileName;
                }
                // The OR keeps downloaded set once either side has it; the other map can never
                // clear it.
                mine.downloaded |= theirs.downloaded;
                if (theirs.status != CacheStatus.NONE) {
                    mine.status = theirs.status;
                }
                // A position of 0 counts as unset, so it never overwrites a saved position.
                if (theirs.progress > 0) {
                    mine.progress = theirs.progress;
                }
            }
        }
    }

    /**
     * Reads a map written by write; its listeners are left unset.
     */
    static AudioCacheMap read(File file, int capacity) throws IOException, JSONException {
        // readFully fills the whole array or throws EOFException if the file holds fewer bytes
        // than its reported length.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // An empty or truncated file, or a missing key, throws JSONException; an unknown status
        // name throws IllegalArgumentException from valueOf.
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("url"));
            item.fileName = object.getString("fileName");
            item.status = CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.downloaded = object.getBoolean("downloaded");
            // Records are put in file order, which write produces from least to most recent, so
            // the access order survives a save and a read. The put goes through removeEldestEntry,
            // so a file longer than the capacity evicts its earliest records as they are read, and
            // their downloaded files are deleted.
            map.items.put(item.url, item);
        }
        return map;
    }

    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating over values is not an access, so writing the map does not reorder it.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("url", item.url)
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("downloaded", item.downloaded));
        }
        // The JSON text is fully built before the file is opened and its old contents replaced.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
