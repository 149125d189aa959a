/*
 * Connects the player screen to two background parts: the playlist service, heard through local
 * broadcasts, and the bound AudioCacheService, used only once it has connected. onCreate registers
 * both receivers before it starts the load, so no result is missed. Tapping a track starts a
 * track-info load, whose outcome comes back through onTrackInfoLoaded and fills dialog 2. The
 * dialog's Download button starts a download, and cacheReceiver reports its broadcast outcome as a
 * toast. onDestroy undoes the registrations and the binding in the same pairs.
 */
package com.briradex.songs.amardig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's start. It gets its playlist through PlaylistManager (a first launch
 * expands the bundled track arrays and saves them, later launches load the saved file), shows the
 * tracks in a grid, and on a tap shows the track's info, from which the track can be downloaded
 * into the audio cache.
 *
 * It keeps no more than fifteen anonymous classes: javac would name the sixteenth
 * AudioPlayerActivity$16, the name of the track-info listener.
 */
public class AudioPlayerActivity extends Activity
{
    /**
     * Names both the file the saved playlist is loaded from and the file the first-launch
     * expansion saves to, so the two stay the same.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file name handed to switchCache on every connection.
     */
    static final String CACHE_FILENAME = "songs";

    // The track info that dialog 2 shows, filled by AudioPlayerActivity$16..$19
    String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * True while dialog 2 is up.
     */
    boolean showTrackInfo;

    /**
     * Only touched on the main thread: LocalBroadcastManager delivers to receivers there, and the
     * adapter reads the list there.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private View loadingIndicator;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private AudioCache audioCache;
    /**
     * The address of the download asked for from dialog 2, until the cache tells its outcome.
     */
    private String downloadingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.init(this);
        setContentView(R.layout.audio_player);
        loadingIndicator = findViewById(R.id.loading);

        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        grid.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent matches only if the filter lists each of its categories, so senders that add
        // CATEGORY_DEFAULT need this line.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        IntentFilter cacheFilter = new IntentFilter("com.briradex.songs.amardig.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.briradex.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheFilter.addAction("com.briradex.songs.amardig.AudioCache.broadcast.ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Started only after both receivers are registered, so even a fast result is heard. The
        // binding above completes later, so audioCache stays null until onServiceConnected runs.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters and unbinds in the same pairs onCreate set up, so a late playlist or cache
        // broadcast is no longer delivered here.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A saved playlist is shown once loaded. Without one, the playlist named by the resources is
     * made current and expanded from the bundled track arrays, then saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only NOT_LOADED needs work, because LOADED and EXPANDED both mean the current
            // playlist is ready to show. No error action is in the filter, so a failed load leaves
            // the grid as it was.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                PlaylistManager.setCurrentPlaylist(
                    new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                Intent expandIntent = new Intent(PlaylistManager.ACTION_EXPAND, null,
                    AudioPlayerActivity.this, PlaylistManager.class);
                expandIntent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expandIntent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expandIntent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expandIntent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expandIntent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expandIntent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expandIntent);
            }
            else
            {
                // The list is replaced as a whole and the adapter is told that everything changed,
                // so every row is rebuilt from the new playlist.
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Tells the outcome of the download asked for from dialog 2.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Null means nothing was asked for from dialog 2, so outcomes of downloads started
            // elsewhere are ignored.
            if (downloadingLocation == null)
            {
                return;
            }
            String action = intent.getAction();
            String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
            // An ERROR ends the wait whatever address it names, while DOWNLOADED or
            // ALREADY_IN_CACHE ends it only for the address asked for. Example: while waiting for
            // A, a DOWNLOADED for B returns with nothing changed, and the DOWNLOADED for A then
            // shows the toast and clears the field.
            if (action.endsWith(".ERROR"))
            {
                Toast.makeText(AudioPlayerActivity.this, R.string.track_not_downloaded, Toast.LENGTH_LONG).show();
            }
            else if (downloadingLocation.equals(fromUri))
            {
                int message = action.endsWith(".DOWNLOADED") ? R.string.track_downloaded : R.string.track_already_cached;
                Toast.makeText(AudioPlayerActivity.this, getString(message, fromUri), Toast.LENGTH_LONG).show();
            }
            else
            {
                return;
            }
            downloadingLocation = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Unchecked cast: the binder must be the ServiceBinder that AudioCacheService returns,
            // or this throws ClassCastException.
            audioCache = ((ServiceBinder<AudioCache>) binder).getService();
            // Runs on every connection, including a reconnect after onServiceDisconnected, so the
            // CACHE_FILENAME cache is current before the Download button can use it.
            audioCache.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process is lost. The Download button checks for null, so
            // clicks do nothing until the service reconnects.
            audioCache = null;
        }
    };

    /**
     * Shows dialog 3 while the track's info loads; AudioPlayerActivity$16 hears the outcome.
     */
    void requestTrackInfo(AudioItem item)
    {
        loadingIndicator.setVisibility(View.VISIBLE);
        // showDialog builds the progress dialog through onCreateDialog the first time and reuses
        // that dialog afterwards.
        showDialog(3);
        new TrackInfoLoader(item.location, new AudioPlayerActivity$16(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Runs once per id until removeDialog is called, and later showDialog calls reuse the
        // built dialog. Dialog 2's title is fixed here from trackInfoTitle, which is why another
        // track needs resetInfoDialog.
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2)
        {
            // Inflated with no parent because the dialog hosts it; the reference is kept so
            // updateTrackInfoViews can fill the views later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(trackInfoTitle)
                .setView(trackInfoView)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // audioCache is null before the service connects and after it disconnects;
                        // a click then does nothing and leaves downloadingLocation unchanged.
                        if (audioCache != null)
                        {
                            // Set before the download starts, so its outcome broadcast, which is
                            // delivered later on this thread, is matched against it. The location
                            // is read at click time, from the fields of the track last shown.
                            downloadingLocation = trackInfoLocation;
                            audioCache.download(trackInfoLocation);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    showTrackInfo = false;
                }
            });
            // Fills the new views from the fields already set for this track before the dialog is
            // first shown.
            updateTrackInfoViews(this);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands the loaded info to the UI thread: when it could not be had, the loading indicator is
     * hidden and AudioPlayerActivity$19 shows the toast; $18 for a track without a tag, otherwise
     * $17 with the tag's artist, album and year.
     */
    static void onTrackInfoLoaded(final AudioPlayerActivity activity, final AudioItem item, final TrackInfo trackInfo)
    {
        // Every branch posts to the UI thread, so this method can be called from any thread. Posts
        // from one thread run in order, so in the null case the indicator is hidden before
        // AudioPlayerActivity$19 runs.
        if (trackInfo == null)
        {
            activity.runOnUiThread(() -> hideLoadingIndicator(activity));
            activity.runOnUiThread(new AudioPlayerActivity$19(activity));
        }
        else if (!trackInfo.hasTag)
        {
            activity.runOnUiThread(new AudioPlayerActivity$18(activity, item));
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AudioPlayerActivity$17(activity, item).onPlaylistInfoLoaded(
                        new PlaylistInfo(trackInfo.artist, trackInfo.album, trackInfo.year));
                }
            });
        }
    }

    /**
     * Puts the track info fields into dialog 2's views, once it has them.
     */
    static void updateTrackInfoViews(AudioPlayerActivity activity)
    {
        // Null between resetInfoDialog and the next creation of dialog 2, when there are no views
        // to fill; onCreateDialog fills them at that point.
        if (activity.trackInfoView != null)
        {
            activity.setInfoText(R.id.info_artist, R.string.info_artist, activity.trackInfoArtist);
            activity.setInfoText(R.id.info_album, R.string.info_album, activity.trackInfoAlbum);
            activity.setInfoText(R.id.info_year, R.string.info_year, activity.trackInfoYear);
            activity.setInfoText(R.id.info_comment, R.string.info_comment, activity.trackInfoComment);
            activity.setInfoText(R.id.info_location, R.string.info_location, activity.trackInfoLocation);
        }
    }

    /**
     * Hides the loading indicator that a track info request showed.
     */
    static void hideLoadingIndicator(AudioPlayerActivity activity)
    {
        activity.loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it anew for the current track.
     */
    static void resetInfoDialog(AudioPlayerActivity activity)
    {
        // removeDialog also dismisses the dialog if it is showing, and the next showDialog(2)
        // calls onCreateDialog again.
        activity.removeDialog(2);
        activity.trackInfoView = null;
    }

    private void setInfoText(int viewId, int format, String value)
    {
        ((TextView) trackInfoView.findViewById(viewId)).setText(getString(format, value));
    }

    /**
     * The row's whole view is the title TextView, so track_item must inflate to a TextView, or the
     * cast in onCreateViewHolder throws.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        TrackHolder(TextView title)
        {
            super(title);
            this.title = title;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final TrackHolder holder = new TrackHolder(
                (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
            // One listener is made once per holder. It reads the holder's adapter position at
            // click time, so a recycled holder opens the track it shows now.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    requestTrackInfo(tracks.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            holder.title.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
