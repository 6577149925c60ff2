/*
 * Holds a podcast's header fields, its ordered episodes and the index of the current one. Items
 * reach the list three ways: PlaylistExpander.build adds them from parallel resource arrays,
 * PlaylistFile.load parses them from a JSON file, and the PlaylistFile constructor copies them
 * from a loaded file. Both helpers expose a volatile state, so another thread can watch progress
 * or cancel while the work runs. save and load use the same field names and UTF-8, so a saved file
 * reads back with every item field it had.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's episodes with the header of the podcast, and the screen that owns the playlist.
 */
public class Playlist {

    public String id = "";
    public String title = "";
    public String link = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String ownerClassName = "";
    public String ownerName = "";
    /**
     * A new or copied playlist starts Stopped; this class never changes the state.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Private to the outer class, but the nested expander and file classes add to it and read it
     * directly.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Not checked against the list: setCurrentIndex takes any value, and getCurrentItem then
     * returns null, as for index 5 in a three-item list.
     */
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes the playlist that the file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The file must have loaded, since its playlist is read without a check. State and current
        // index are not carried over, so the result starts Stopped with no current item, and
        // addAll copies references, so both playlists share the same AudioItem objects.
        this(file.playlist.id, file.playlist.title);
        link = file.playlist.link;
        description = file.playlist.description;
        author = file.playlist.author;
        imageUrl = file.playlist.imageUrl;
        ownerClassName = file.playlist.ownerClassName;
        ownerName = file.playlist.ownerName;
        items.addAll(file.playlist.items);
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Playlists are the same when they have the same id and items with the same URLs.
     */
    public boolean isSame(Playlist other) {
        // Header fields other than id are ignored, and items are compared in order, so the same
        // episodes in another order do not make the same playlist.
        if (other == null || !id.equals(other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the arrays of an app's string-array resources, one item per file,
     * under the header given here.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, like cancelled, so a cancel from another thread is seen by the loop in build.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String link = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";

        private final String id;
        private final String title;
        /** Kept apart from state, so a cancel is not lost when build sets the state. */
        private volatile boolean cancelled;
        /**
         * Set only by withArrays, which must run before build, because build reads all four arrays
         * without null checks.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Returns this, so it can chain between the constructor and build.
         */
        public PlaylistExpander withArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Titles, descriptions and track types are taken from the file's index where the arrays
         * have it. Returns null once cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.link = link;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // files decides the item count, and a shorter array leaves later items with
            // AudioItem's defaults: with three files and two titles, the third item keeps its
            // default title.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                if (i < titles.length) {
                    item.title = titles[i];
                }
                if (i < descriptions.length) {
                    item.description = descriptions[i];
                }
                if (i < trackTypes.length) {
                    item.trackType = trackTypes[i];
                }
                playlist.items.add(item);
            }
            // A cancel during the loop discards the partly built list instead of returning it.
            if (cancelled) {
                state = ExpandState.CANCELLED;
                return null;
            }
            state = ExpandState.DONE;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in one of the app's private files: the header and owner fields, the
     * saved time and an "items" array with every field of each item.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Public and volatile, so another thread can set CANCELLED and load sees it.
         */
        public volatile FileState state = FileState.PENDING;
        public long savedTimeMillis;

        /**
         * Null until load succeeds unless given to the constructor; save needs it set.
         */
        private Playlist playlist;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a saved
         * playlist marks the file FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before loading is not read at all.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            String text = read(context.openFileInput(filename));
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist("", "");
                // The opt lookups fall back to the current defaults, so a missing header or item
                // field is not an error; only a missing items array or saved time raises
                // JSONException and marks the file FAILED.
                loaded.id = json.optString("id", loaded.id);
                loaded.title = json.optString("title", loaded.title);
                loaded.link = json.optString("link", loaded.link);
                loaded.description = json.optString("description", loaded.description);
                loaded.author = json.optString("author", loaded.author);
                loaded.imageUrl = json.optString("imageUrl", loaded.imageUrl);
                loaded.ownerClassName = json.optString("ownerClassName", loaded.ownerClassName);
                loaded.ownerName = json.optString("ownerName", loaded.ownerName);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    // A null field was left out when saving, so its default comes back.
                    item.url = itemJson.optString("url", item.url);
                    item.title = itemJson.optString("title", item.title);
                    item.description = itemJson.optString("description", item.description);
                    item.artist = itemJson.optString("artist", item.artist);
                    item.album = itemJson.optString("album", item.album);
                    item.date = itemJson.optString("date", item.date);
                    item.duration = itemJson.optInt("duration", item.duration);
                    item.trackType = itemJson.optString("trackType", item.trackType);
                    loaded.items.add(item);
                }
                // playlist is replaced only after the whole document has parsed, so a failed parse
                // leaves the previous one in place.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                // A cancel set during parsing keeps CANCELLED, though the parsed playlist is still
                // stored.
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Stamps the saved time and writes the playlist to the app's private file.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // Stamped before the JSON is built, so the file and this field hold the same time.
            savedTimeMillis = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("link", playlist.link);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("ownerName", playlist.ownerName);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("url", item.url);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("date", item.date);
                    itemJson.put("duration", item.duration);
                    itemJson.put("trackType", item.trackType);
                    items.put(itemJson);
                }
                json.put("items", items);
            } catch (JSONException e) {
                // Wrapped so that callers handle one exception type for both building and writing.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // UTF-8 here matches the decoding in read.
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = FileState.DONE;
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is buffered before decoding, so a multi-byte character split
                // across two reads still decodes correctly.
                return bytes.toString("UTF-8");
            } finally {
                // Closed in finally, so the stream from openFileInput is released even when a read
                // fails.
                in.close();
            }
        }
    }
}
