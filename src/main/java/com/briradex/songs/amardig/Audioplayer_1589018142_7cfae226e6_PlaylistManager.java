/*
 * Runs playlist work in the background as an IntentService: LOAD reads a playlist file, EXPAND
 * builds a larger playlist from the shared one plus string-array resources, and SAVE writes the
 * shared playlist to a file, each handled one at a time in onHandleIntent. Every step records a
 * PlaylistStatus through setStatus, which keeps it both in a volatile field and in
 * SharedPreferences, so the static readStatus helpers can report progress to other components
 * without a service instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. The static sharedPlaylist links the actions: LOAD and EXPAND replace it while
 * EXPAND and SAVE read it, so EXPAND and SAVE need an earlier successful LOAD. CANCEL is handled
 * in onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audioplayer_1589018142_7cfae226e6_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.briradex.songs.amardig.Audioplayer_1589018142_7cfae226e6.PlaylistManager.";
    private static final String BROADCAST_BASE = "com.briradex.songs.amardig.Audioplayer_1589018142_7cfae226e6.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.briradex.songs.amardig.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.briradex.songs.amardig.Audioplayer_1589018142_7cfae226e6.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance and is reachable through getSharedPlaylist and
     * setSharedPlaylist; a LOAD sets it to the loaded playlist and a successful EXPAND replaces it
     * with the expanded one.
     */
    private static Playlist sharedPlaylist = null;  // the currently loaded playlist

    /**
     * Only set true by onStartCommand and never cleared, so once a cancel arrives this service
     * instance treats later LOAD and EXPAND work as cancelled too.
     */
    private volatile boolean cancelled;  // can be set by CANCEL action.
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which use them to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1589018142_7cfae226e6_PlaylistManager() {
        super("Audioplayer_1589018142_7cfae226e6_PlaylistManager");
    }


    // Create an Intent to read the specified playlist file.

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589018142_7cfae226e6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // An intent from here is never rejected as stale; an intent that lacks this extra gets the
        // 24 hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 = no limit
        return intent;
    }


    /**
     * Load the specified playlist file into memory.
     * This method should be run on a background thread.
     */
    private Playlist loadPlaylist (String playlistFileName, long maxAgeMillis) {
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // cancelled while load or getPlaylist is running.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so a slow load does not add to the file's
                // measured age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                // If load was cancelled or failed without throwing, nothing is read and the status
                // stays as the caller set it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    boolean fresh = true;
                    // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before
                    // currentTime, fileAge is 172800000, above the limit, so the status becomes
                    // STALE and null is returned; a timestamp later than currentTime gives a
                    // negative age, which is also stale.
                    long fileAge = currentTime - playlistLoader.timestamp;
                    // With a limit of zero or less the age is not checked at all, so any file that
                    // loads counts as fresh.
                    if (maxAgeMillis > 0) {
                        if ((fileAge < 0) || (fileAge > maxAgeMillis))
                            fresh = false;
                    }
                    if (fresh) {
                        // The playlist is only built for a fresh file; AudioService hears of it
                        // here, before onHandleIntent stores it in sharedPlaylist and broadcasts.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; saveStatus writes the constant's name(),
     * so valueOf maps the stored string back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusStr = prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }


    public static String getActionPrefix() {
        return Audioplayer_1589018142_7cfae226e6_PlaylistManager.ACTION_BASE;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    /**
     * These helpers read the persisted status rather than the instance field, so they answer from
     * any Context, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader kept in playlistLoader, which
     * onDestroy leaves alone while the status is SAVING; on success the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * commit writes synchronously, so once setStatus returns readStatus in another component sees
     * the new value; broadcastError reads this field, so the failure status must be set before it
     * is called.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS_KEY, value);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * The STATUS extra is taken from the current status field, which is why every caller sets the
     * failure status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, because every broadcast helper sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, because savePlaylist reuses
        // playlistLoader, so a save in progress is left to run; otherwise a pending or running
        // load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    /**
     * Communication from another component to the PlaylistManager is via Intents.
     * This method will handle incoming intents one at a time, and only on a worker
     * thread of execution.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so status readers see loading for
            // the whole time loadPlaylist blocks.
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // 24 hours
            Playlist playlist = null;

            if ((playlistFileName == null) || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
            } else {
                playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                // Cancellation wins over a result: even when a playlist came back, a cancel flag
                // on the service, the loader or the expander turns it into CANCELLED_LOADING and
                // an error broadcast, and sharedPlaylist is left unchanged.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast goes out, so receivers that
                        // call getSharedPlaylist get this playlist.
                        Audioplayer_1589018142_7cfae226e6_PlaylistManager.sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing; a
                    // day-old file under a one-hour limit, for example, sends STATUS "STALE".
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Resources resources;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist expandedPlaylist = null;
            String masterPlaylistId = null;

            playlist = Audioplayer_1589018142_7cfae226e6_PlaylistManager.sharedPlaylist;
            if (playlist != null) {
                masterPlaylistId = playlist.id;
                // Each missing resource extra defaults to 0, which is not a resource id
                // getStringArray can look up, so callers must pass all four array ids.
                int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a
                // null filename still passes this test and is then rejected in savePlaylist with
                // ERROR_SAVING.
                boolean saveExpanded = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((playlist == null) || ((resources = getResources()) == null)) {
                    // error
                } else {
                    // The expander starts from the master playlist's id and title and copies its
                    // description, category, author and artwork; addTracks then takes the four
                    // resource arrays and build returns the expanded playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.title);
                    if (expander != null) {
                        String[] masterFilenames = resources.getStringArray(playlistFilesResId);
                        String[] masterTitles = resources.getStringArray(playlistTitlesResId);
                        String[] masterDescriptions = resources.getStringArray(playlistDescriptionsResId);
                        String[] masterTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.addTracks(masterFilenames, masterTitles, masterDescriptions, masterTrackTypes).build();
                    }
                }

                // A cancel that arrives during expansion is checked after build, so the expanded
                // playlist is dropped and sharedPlaylist keeps the master.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, masterPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then sharedPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast with the new id; the optional save runs last
                    // and writes the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1589018142_7cfae226e6_PlaylistManager.sharedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveExpanded)
                        savePlaylist(expandedPlaylist, expandedFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, masterPlaylistId);
                }

            } else {
                // No playlist has been loaded, so expansion fails with ERROR_EXPANDING and an
                // error broadcast that has neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null sharedPlaylist, as before any successful LOAD, or a missing filename ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(Audioplayer_1589018142_7cfae226e6_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent runs queued intents one
        // at a time, so a cancel there would only run after the work it is meant to stop; the
        // intent still goes on to super and reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
