/*
 * Shows this podcast's episode list and drives Podcast21633_PlaylistManager through local
 * broadcasts. onStart registers the receiver before asking for a load, so the answer is not
 * missed; onStop unregisters it, and the next onStart checks the manager's current playlist again.
 * The playlist is reached through the manager's static current playlist rather than through
 * intents: the receiver reads it on each broadcast, and expandPlaylist replaces it before asking
 * for an expand.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher: lists the episodes of the playlist held by Podcast21633_PlaylistManager, which
 * loads it from its saved file or, when that fails, expands it from the string-array resources
 * and saves it for the next start. A tap opens Podcast21633_Episode on that episode.
 */
public class Podcast21633 extends AndromoActivity
{
    /**
     * Both the load in onStart and the save after expanding use this name, so the expanded
     * playlist is what the next start finds.
     */
    private static final String PLAYLIST_FILENAME = "Podcast21633_playlist.dat";
    /**
     * Prefixed to the names of the extras the manager reads; the keys built here must match them
     * exactly.
     */
    private static final String EXTRAS_PREFIX = "com.zalvolor.refaatmohmdmp3.PlaylistManager.extra.";
    private DetachingRecyclerView list;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistReceiver playlistReceiver;

    /**
     * Plays the track through AudioService's PLAY once the download completes. The intent carries
     * no playlist: "that playlist" is the one AudioService holds, which the episode screen handed
     * it, or else Podcast21633_PlaylistManager's current one, which the service falls back to.
     */
    public static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int notificationId)
    {
        // The request code is the notification id, so each notification gets its own
        // PendingIntent; with FLAG_UPDATE_CURRENT, a reused id would instead overwrite the extras
        // of the earlier one.
        Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", 2);
        return PendingIntent.getService(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.podcast21633_main);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21633_activity_title);
        list = findViewById(R.id.list);
        // The list needs its layout manager before an adapter set in onStart can show rows.
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Shows the manager's playlist when it has one with items; otherwise asks the manager to load
     * the saved file and waits for its broadcasts.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Guarded so that a second onStart without an onStop between them does not register twice.
        if (playlistReceiver == null)
        {
            String prefix = Podcast21633_PlaylistManager.getActionPrefix();
            IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(prefix + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        Playlist playlist = Podcast21633_PlaylistManager.getCurrentPlaylist();
        // An empty playlist also triggers a load, for instance the header that expandPlaylist made
        // current, if the screen restarts before EXPAND finishes.
        if (playlist != null && playlist.size() > 0)
        {
            showPlaylist(playlist);
        }
        else
        {
            startService(Podcast21633_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            // Cleared so that onStart registers a new receiver; broadcasts sent while the screen
            // is stopped are not received.
            playlistReceiver = null;
        }
    }

    /**
     * EXPAND fills the current playlist, so the podcast's header playlist is made current first.
     * SAVE_AFTER_EXPANDING writes the file that the next start loads.
     */
    private void expandPlaylist()
    {
        Podcast21633_PlaylistManager.setCurrentPlaylist(
                new Playlist("Podcast21633", getString(R.string.Podcast21633_activity_title)));
        Intent intent = new Intent(Podcast21633_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Podcast21633_PlaylistManager.class);
        // Resource ids travel in the intent, not the string arrays themselves.
        intent.putExtra(EXTRAS_PREFIX + "FILES_RES_ID", R.array.Podcast21633_files);
        intent.putExtra(EXTRAS_PREFIX + "TITLES_RES_ID", R.array.Podcast21633_titles);
        intent.putExtra(EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast21633_descriptions);
        intent.putExtra(EXTRAS_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast21633_track_types);
        intent.putExtra(EXTRAS_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Marks the playlist as this podcast's, which is what the episode screen checks before taking
     * over the audio service's playlist.
     */
    private void showPlaylist(final Playlist playlist)
    {
        // Set on every show, including a playlist that was just loaded, so the owner fields are
        // always this screen's when the adapter is built.
        playlist.ownerName = "Podcast21633";
        playlist.ownerClassName = Podcast21633_Episode.class.getName();
        // A new adapter is made each time, so a later broadcast simply replaces the list.
        list.setAdapter(new EpisodeAdapter(playlist));
    }

    /**
     * Follows the manager: LOADED and EXPANDED show the current playlist, NOT_LOADED expands it
     * from the resources. An ERROR leaves a playlist already shown (a failed save after
     * expanding) and otherwise reports that the episodes could not be loaded.
     */
    private class PlaylistReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            String prefix = Podcast21633_PlaylistManager.getActionPrefix();
            // Read once per broadcast, so each action sees the playlist the manager holds at that
            // moment.
            Playlist playlist = Podcast21633_PlaylistManager.getCurrentPlaylist();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) ||
                    (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // A LOADED or EXPANDED broadcast with no current playlist leaves the screen as it
                // is.
                if (playlist != null)
                {
                    showPlaylist(playlist);
                }
            }
            else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // Expanding also saves, so the next start should take the LOADED path instead.
                expandPlaylist();
            }
            else if ((prefix + "broadcast.ERROR").equals(action))
            {
                if (playlist == null || playlist.size() == 0)
                {
                    Toast.makeText(Podcast21633.this, R.string.error_loading_episodes,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder>
    {
        /**
         * Read directly on every bind and count, so rows show the playlist object as it is when
         * bound.
         */
        private final Playlist playlist;

        EpisodeAdapter(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        @Override
        public EpisodeHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.podcast21633_row, parent, false);
            return new EpisodeHolder(view);
        }

        @Override
        public void onBindViewHolder(final EpisodeHolder holder, final int position)
        {
            holder.titleText.setText(playlist.getItem(position).title);
        }

        @Override
        public int getItemCount()
        {
            return playlist.size();
        }
    }

    private class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView titleText;

        EpisodeHolder(final View view)
        {
            super(view);
            // The cast means the root view of podcast21633_row must be a TextView.
            titleText = (TextView) view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view)
        {
            Intent intent = new Intent(Podcast21633.this, Podcast21633_Episode.class);
            // Passes the row's adapter position, which is its index in the playlist the adapter
            // shows.
            intent.putExtra("TRACK_INDEX", getAdapterPosition());
            startActivity(intent);
        }
    }
}
