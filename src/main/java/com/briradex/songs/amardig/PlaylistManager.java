/*
 * Background intent service that loads, expands and saves a playlist on request, handling one
 * intent at a time on its worker thread. Each step sets a status, which is held in a field and
 * also written to private shared preferences so that the static query methods can read it from any
 * context. Results and failures go out as local broadcasts that carry the filename, the playlist
 * id or the status name. The playlist in use lives in a static field: a successful load or
 * expansion replaces it, and a save writes out whatever it holds. A cancel request is handled on
 * the calling thread in onStartCommand, which marks the loader and the expander; the worker checks
 * those marks after its load or expansion returns.
 */
package com.briradex.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    static final String PACKAGE_NAME = "com.example.songs.amardig";
    private static final String APP_NAME = "Audioplayer_1589017375_ec2ee3821d";
    /**
     * Actions and broadcasts share ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX
     * without the app name. Both prefixes end in a dot.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Set by a cancel request on the main thread and read by the worker, hence volatile. Nothing
     * here resets it, so any later load or expansion handled by the same instance is also reported
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts take EXTRA_STATUS from this field, while the static queries read the copy that
     * setStatus writes to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * ACTION_PREFIX without its trailing dot, used as the preferences file name.
     */
    private static final String PM_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PM_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and callers can reach it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress. The loader field is also reused when saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager()
    {
        // Name given to the worker thread.
        super("Audioplayer_1589017375_ec2ee3821d_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, so the broadcasts below always have a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a load or an expansion that is still running (a save is left to finish)
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request before the intent is queued, so a cancel
        // takes effect while an earlier intent is still being handled. The cancel intent is still
        // queued by the super call and reaches onHandleIntent, where it does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asking the service to stop leads to onDestroy, which repeats the cancellation for
            // work that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without that extra
     * falls back to one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Load: loadPlaylist then sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A null or
                // empty filename skips loading and is reported as ERROR_LOADING with no playlist
                // id.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, so a cancel that arrived meanwhile wins even if a
                    // playlist was read. A cancelled expander left over from an earlier intent in
                    // this instance also marks this load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist finds the new playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }

                    // Reached when loadPlaylist returned null. EXTRA_STATUS tells the receiver
                    // why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported
                    // failure without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

            else if (ACTION_EXPAND.equals(action))
            {
                // Expand: builds a new playlist from the current one plus tracks taken from four
                // string-array resources whose ids come as extras, then may save the result.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist original = getCurrentPlaylist();
                String originalId = null;

                if (original != null)
                {
                    originalId = original.id;

                    // Each resource id is 0 when its extra is missing.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves the choice to the
                    // extra, and savePlaylist then rejects null with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts is reported with the
                    // original's id, and no resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    }

                    else if (original != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // The expander takes the original's id and title, and the four
                            // metadata fields are copied before tracks are added. Only those
                            // values reach the new playlist, not the original object.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null)
                            {
                                String[] files        = r.getStringArray(filesResId);
                                String[] titles       = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes   = r.getStringArray(trackTypesResId);

                                expander.description = original.description;
                                expander.category    = original.category;
                                expander.author      = original.author;
                                expander.artwork     = original.artwork;
                                playlist     = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result, even if build() returned a
                    // playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expansion before receivers get the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
    
                        if (playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs on this worker thread after the expanded broadcast, so
                        // receivers see EXPANDED first and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                }

                else
                {
                    // No current playlist exists, so ERROR_EXPANDING is broadcast without a
                    // playlist id because originalId is still null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the static playlist holds. No playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is done in onStartCommand()
            }
        }
    }

    /**
     * The new loader is stored in the field so a cancel can reach it. Only a fresh playlist is
     * passed to AudioService and returned. For example, with a max age of 86,400,000 and a
     * timestamp 90,000,000 ms before now, the age exceeds the limit, the status becomes STALE and
     * the method returns null. A timestamp in the future gives a negative age, which is also
     * treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist  playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Read before loading, so the time spent in load() does not count toward the age.
                final long now  = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without changing the status, which
                // stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age  = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader to write it to filename. Success sets SAVED and
     * broadcasts the filename. Rejected input or an IOException sets ERROR_SAVING and sends an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These read the persisted status, so they work from any context even when no service instance
     * is running. A stored value remains until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise it parses the stored enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PM_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(PM_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The field is set first, then preferences. commit() writes synchronously, so a static query
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PM_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings =
            getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers can tell the failed operation and its cause from EXTRA_STATUS. The filename and
     * playlist id are added only when non-null: load and save errors send the filename, expansion
     * errors the original's id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns null until a successful load or expansion, or another caller, has set it.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
}
