/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a larger playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a path. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static is*
 * helpers can read progress from any Context. Results go out only as local broadcasts carrying
 * pathname, playlist id or status extras. The static currentPlaylist links the jobs: LOAD or
 * EXPAND must set it before EXPAND or SAVE can use it, and CANCEL is acted on in onStartCommand.
 */
package com.briradex.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589018706_e7c7f0c098_PlaylistManager extends IntentService {

    /**
     * Intent actions this service handles; each starts with the text getActionPrefix returns,
     * while the extra keys below do not.
     */
    private static final String LOAD_PLAYLIST = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.action.SAVE";
    private static final String CANCEL_PLAYLIST = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.action.CANCEL";

    private static final String INTENT_PATHNAME_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.FILENAME";

    private static final String INTENT_PLAYLIST_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

    private static final String INTENT_STATUS_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.STATUS";

    /**
     * Age limit in milliseconds for a loaded playlist; zero or a negative value turns off the age
     * check in loadPlaylist.
     */
    private static final String INTENT_MAX_AGE_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_FILES_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_TITLES_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_DESCRIPTIONS_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_TRACK_TYPES_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_SAVE_AFTER_EXPANDING_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DFLT_MAX_AGE_MILLISECS = (long)(24 * 60 * 60 * 1000); // 24 hrs

    /**
     * Local broadcast actions sent back to receivers; like the intent actions, all of them start
     * with the getActionPrefix text.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file that holds only the last status name, under PREFS_ATTR_STATUS.
     */
    private static final String PREFS_NAME = "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager";
    private static final String PREFS_ATTR_STATUS = "STATUS";
    /**
     * Loader and expander of the job in progress; volatile because onStartCommand and onDestroy on
     * the main thread cancel them while onHandleIntent runs them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND after their work; nothing in this
     * class resets it within an instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance and by callers through the static accessors; LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, put into error and not-loaded broadcasts; readStatus uses
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1589018706_e7c7f0c098_PlaylistManager() {
        // The name passed to super labels the IntentService worker thread.
        super("Audioplayer_1589018706_e7c7f0c098_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.briradex.songs.amardig.Audioplayer_1589018706_e7c7f0c098.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent with max age 0, so the file is accepted however old its timestamp is;
     * the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String pathname) {

        Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audioplayer_1589018706_e7c7f0c098_PlaylistManager.class);
        intent.putExtra(INTENT_PATHNAME_EXTRA, pathname);
        intent.putExtra(INTENT_MAX_AGE_EXTRA, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    ///////////////////////////////// Loading and Expanding Playlist ///////////////////////////////

    private Playlist loadPlaylist(String pathname, long maxAge) {

        // Returns the loaded playlist, or null when loading was cancelled, failed, found the file
        // too old, or threw; only the fresh case hands the playlist to AudioService, and status is
        // left unchanged on cancel or on a failure that did not throw.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        try {
            if (playlistLoader != null) {

                // Taken before load so elapsed measures the file's age against the time of the
                // request, not the end of reading.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, pathname);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    playlist = null;
                else {
                    long elapsed = now - playlistLoader.timestamp;

                    // Example with maxAge 86,400,000: a timestamp 90,000,000 ms before now gives
                    // elapsed 90,000,000 and STALE; a timestamp after now gives a negative elapsed
                    // and is also rejected; maxAge 0 skips both tests.
                    if ((maxAge > 0) && (elapsed < 0 || elapsed > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } else
                playlist = null;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND with no stack trace; any other I/O error
            // becomes ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Success sets SAVED, broadcasts the path and returns early, while a null playlist, a null or
     * empty path, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String pathname) {

        if (playlist != null && pathname != null && !"".equals(pathname)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the field, so onDestroy sees status SAVING and leaves this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, pathname);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(pathname);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathname, null);
    }

    ///////////////////////////////////// Status helpers ///////////////////////////////////////////

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Falls back to UNKNOWN when nothing has been saved yet; the stored string has to be a
        // PlaylistStatus constant name, as saveStatus writes it, for valueOf to accept it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_ATTR_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_ATTR_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Updates the field and the preferences together, so the instance's broadcasts and the static
     * helpers report the same status.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatus(PREFS_ATTR_STATUS, stat);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs;
        SharedPreferences.Editor preferencesEditor;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            preferencesEditor = prefs.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this returns sees the
                // new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * These helpers read only the persisted status, so they work from any Context, even after the
     * service has stopped; the answer is the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    ///////////////////////////////////// Broadcast helpers ////////////////////////////////////////

    private void broadcastPlaylistSaved(String pathname) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1589018706_e7c7f0c098_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_PATHNAME_EXTRA, pathname);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name so receivers can tell which step failed;
     * pathname and playlist id are added only when non-null.
     */
    private void broadcastError(String pathname, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1589018706_e7c7f0c098_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_STATUS_EXTRA, status.name());

        if (pathname != null)
            intent.putExtra(INTENT_PATHNAME_EXTRA, pathname);

        if (playlistId != null)
            intent.putExtra(INTENT_PLAYLIST_ID_EXTRA, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////// Service implementation //////////////////////////////////////


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this; the framework calls onCreate before any onStartCommand
        // or onHandleIntent.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * A pending or running load is marked CANCELLED unless status is SAVING, so a save in progress
     * is left to finish, while a pending or running expansion is cancelled in every case.
     */
    @Override
    public void onDestroy() {

        // Note: don't cancel if saving.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String pathname = intent.getStringExtra(INTENT_PATHNAME_EXTRA);
                // A missing extra means DFLT_MAX_AGE_MILLISECS; createLoadIntent sets 0 instead.
                final long maxage = intent.getLongExtra(INTENT_MAX_AGE_EXTRA, DFLT_MAX_AGE_MILLISECS);
                Playlist playlist;

                if (pathname != null && !"".equals(pathname)) {

                    playlist = loadPlaylist(pathname, maxage);

                    // Checked after loading, so a CANCEL that arrived meanwhile reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathname, null);
                        return;
                    }

                    // A null result carries the status loadPlaylist set (STALE, NOT_FOUND or
                    // ERROR_LOADING), or still LOADING when the loader failed without throwing.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audioplayer_1589018706_e7c7f0c098_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(INTENT_STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(INTENT_PATHNAME_EXTRA, pathname);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);

                    } else {

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audioplayer_1589018706_e7c7f0c098_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(INTENT_PATHNAME_EXTRA, pathname);
                            loadedIntent.putExtra(INTENT_PLAYLIST_ID_EXTRA, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    // An absent or empty pathname never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathname, null);
                }

            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist;
                String playlistId;

                // Local copy of the static field, so a later write by another caller does not
                // change which playlist this expansion starts from.
                Playlist currentPlaylist = Audioplayer_1589018706_e7c7f0c098_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below name the playlist that was being expanded.
                playlistId = currentPlaylist.id;

                // Each extra is a string-array resource id; the four arrays go to addTracks
                // together, and 0 is the value used when an extra is missing.
                int filesResId = intent.getIntExtra(INTENT_FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(INTENT_TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(INTENT_DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(INTENT_TRACK_TYPES_RES_ID_EXTRA, 0);
                String pathname = intent.getStringExtra(INTENT_PATHNAME_EXTRA);
                // Saving needs the flag and a pathname other than the empty string; a missing
                // pathname passes this test, and savePlaylist then records ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(pathname) &&
                        intent.getBooleanExtra(INTENT_SAVE_AFTER_EXPANDING_EXTRA, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();

                    expandedPlaylist = null;

                    if (resources != null) {
                        // The expander starts with the current playlist's id and title, and
                        // description, category, author and artwork are copied below, so the
                        // expanded playlist keeps those fields.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.artwork = currentPlaylist.artwork;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else
                    expandedPlaylist = null;

                // A cancel that reaches the expander during addTracks or build wins over the built
                // playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Runs before the static field is replaced by the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audioplayer_1589018706_e7c7f0c098_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1589018706_e7c7f0c098_PlaylistManager.currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(INTENT_PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after currentPlaylist has been replaced, so the saved and the current
                    // playlist are the same object.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, pathname);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (SAVE_PLAYLIST.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this point; a null one ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_PATHNAME_EXTRA));

            } else if (CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as the intent arrives, before queueing, so a CANCEL reaches the
     * running loader or expander at once instead of waiting behind the job it should stop; the
     * intent still goes to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
