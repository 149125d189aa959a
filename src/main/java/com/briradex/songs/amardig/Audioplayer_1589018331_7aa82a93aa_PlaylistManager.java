/*
 * Handles three kinds of request one at a time on its worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the last playlist with tracks from four string-array
 * resources and may save it, and SAVE writes the last playlist. CANCEL is caught on the main
 * thread in onStartCommand, which marks the running loader or expander through volatile fields
 * that the worker checks afterwards. The static lastPlaylist carries a result from one request to
 * the next, and every status change is stored in SharedPreferences for the static query helpers.
 * Each outcome ends in a local broadcast.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * a playlist in a background thread
 *
 */
public class Audioplayer_1589018331_7aa82a93aa_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast on the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so that it outlives each service instance. A later EXPAND or SAVE works on the
     * playlist left by the last successful LOAD or EXPAND, or by setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because CANCEL in onStartCommand and onDestroy run on the main thread and change
     * this loader while the worker thread uses it. savePlaylist also replaces it with the saver.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Volatile for the same reason: the main thread may cancel it while expand runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Must end with a dot, because the action names are appended to it and PREF_NAME strips
     * exactly one trailing character.
     */
    private static final String ACTION_PREFIX =
            "com.briradex.songs.amardig.Audioplayer_1589018331_7aa82a93aa.PlaylistManager.";

    /** LOAD a playlist from a file */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** EXPAND the playlist with the files, titles, descriptions and track types from resources */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** SAVE the playlist to a file */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** CANCEL a LOAD or EXPAND request */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every result intent below carries CATEGORY_DEFAULT, and its action starts with
     * ACTION_PREFIX.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when LOAD returns no playlist, with STATUS_EXTRA naming the reason and FILENAME_EXTRA.
     * A cancelled LOAD, or one with a blank file name, sends ERROR instead.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after EXPAND with only PLAYLIST_ID_EXTRA; a save that follows sends its own SAVED or
     * ERROR.
     */
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent by savePlaylist with FILENAME_EXTRA, after a SAVE or after an EXPAND that saves.
     */
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Used for every failure and cancellation except a LOAD that found nothing usable;
     * broadcastError decides which extras it carries.
     */
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    private static final String STATUS_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.STATUS";

    /**
     * Read by LOAD, EXPAND and SAVE, and echoed in LOADED, NOT_LOADED, SAVED and most ERROR
     * results.
     */
    private static final String FILENAME_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.FILENAME";

    /**
     * Read with getLongExtra, which finds the value only if it was put as a long, as newLoadIntent
     * does with 0L; otherwise the one-day default applies.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Only ever written to result intents; no request reads it.
     */
    private static final String PLAYLIST_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The four resource-id extras are read with getIntExtra, so they must be put as ints, which
     * R.array ids are.
     */
    private static final String FILES_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a boolean with a default of false, so EXPAND saves only when asked to.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000. This is the default max age for LOAD when the intent has no
     * MAX_AGE_MILLISECS extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Written on the worker thread and read in onDestroy on the main thread. setStatus mirrors it
     * into SharedPreferences for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Raised on the main thread by CANCEL and checked by LOAD and EXPAND on the worker thread.
     */
    private volatile boolean cancelRequested;

    /**
     * ACTION_PREFIX without its trailing dot. Both the writer and readStatus use it as the
     * preferences file name.
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * The single key under which the status name is stored in the PREF_NAME file.
     */
    private static final String STATUS_PREF = "STATUS";

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        // IntentService.onCreate starts the worker thread that onHandleIntent runs on.
        super.onCreate();
        // Taken here and not in the constructor, because the service's Context is only usable from
        // onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // This runs on the main thread while onHandleIntent may still be busy on the worker, so
        // only the volatile fields are touched.
        if (status != PlaylistStatus.SAVING) { // Don't interrupt a save in progress
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) { // Interrupt opening or reading
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is interrupted even during SAVING, because a save goes through
        // playlistLoader, not the expander.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) { // Interrupt a running expansion
                playlistExpander.cancel();
            }
        }
        // super.onDestroy quits the worker's looper, so intents still queued are not handled.
        super.onDestroy();
    }

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audioplayer_1589018331_7aa82a93aa_PlaylistManager() {
        super("Audioplayer_1589018331_7aa82a93aa_PlaylistManager");
    }

    /**
     * For each new Intent passed to Context.startService() this method
     * is called on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored at once, so isLoadingOrExpanding reports true in other components while the
            // file is being read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // The age defaults to one day when the extra is absent. newLoadIntent always sends 0,
            // which turns the age check off in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MILLISECS_PER_DAY);
            Playlist loadedPlaylist = null;
            // A null or empty filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if (filename != null && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a finished load, and lastPlaylist is then left unchanged.
                // A cancelled expander from an earlier EXPAND also counts here.
                if (cancelRequested ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    // The ERROR broadcast carries CANCELLED_LOADING and the file name, but no
                    // playlist id.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // status is now whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader failed without throwing.
            if (loadedPlaylist == null) { // Could be not found, stale, etc.
                // NOT_LOADED carries the reason as the status name, so a receiver can tell
                // NOT_FOUND from STALE; lastPlaylist keeps its earlier value.
                Intent failureIntent = new Intent();
                failureIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                failureIntent.putExtra(STATUS_EXTRA,
                        status.name()
                );
                failureIntent.putExtra(FILENAME_EXTRA,
                        filename
                );
                broadcastManager.sendBroadcast(failureIntent);
            }
            else if (loadedPlaylist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction(PLAYLIST_LOADED_ACTION);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the intent goes to broadcastManager, so anything that reacts to it
                // and calls getLastPlaylist sees the new playlist.
                lastPlaylist = loadedPlaylist;
                successIntent.putExtra(FILENAME_EXTRA,
                        filename
                );
                successIntent.putExtra(PLAYLIST_ID_EXTRA,
                        loadedPlaylist.id
                );
                broadcastManager.sendBroadcast(successIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Stored before any check, so even an EXPAND that fails at once passes through
            // EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a prior successful LOAD, EXPAND or setLastPlaylist; otherwise it ends
            // with ERROR_EXPANDING.
            Playlist currentPlaylist = lastPlaylist;
            // Kept so that the later error broadcasts can name the playlist.
            String playlistId = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Callers must supply all four array resource ids. 0 is not a valid resource id, and
            // getStringArray throws for it.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            // The file the expanded playlist is saved to; it matters only when saving is asked
            // for.
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            boolean isSaveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            // Only an empty string turns saving off. With a null filename and the flag set,
            // savePlaylist still runs and reports ERROR_SAVING.
            isSaveAfterExpanding = ! "".equals(filename)    // Save after expanding, unless the filename is blank
                    && isSaveAfterExpanding;
            Playlist expandedPlaylist = null;
            // Checked only before the expander is built. A CANCEL that arrives later is seen
            // through the expander's own cancelled state.
            if (cancelRequested) {
                // This broadcast names the playlist id, which an ERROR from a LOAD never carries.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A new expander for each request. It is published through the volatile field
                    // before expand runs, so CANCEL and onDestroy can reach it.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The volatile field is read once into a local, so the rest of the
                        // expansion works on one expander.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = currentPlaylist.description;
                        expander.category = currentPlaylist.category;
                        expander.author = currentPlaylist.author;
                        expander.artwork = currentPlaylist.artwork;
                        // A null from build is reported below as ERROR_EXPANDING.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, so a cancelled expansion is reported as
            // CANCELLED_EXPANDING even if it produced a playlist. Nothing is saved.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService hears of the playlist before the EXPANDED broadcast goes out, so a
                // receiver that asks AudioService.getPlaylist already gets it.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing lastPlaylist means a later SAVE writes the expanded playlist.
                    lastPlaylist = expandedPlaylist;
                    successIntent.putExtra(PLAYLIST_ID_EXTRA,
                            expandedPlaylist.id
                    );
                    broadcastManager.sendBroadcast(successIntent);
                }

                // The save runs on the same worker thread, so it finishes before the next queued
                // intent is handled.
                if (isSaveAfterExpanding) {
                   // savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
                   // ERROR_SAVING, and sends a second broadcast.
                   savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                // Reached when build returned null or when getResources gave null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets the status again. A null lastPlaylist or a null or empty filename
            // ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(lastPlaylist, filename);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents sent via startService are queued, but we need CANCEL as soon as it arrives in order to
        // interrupt queued-up requests.
        // So we filter for CANCEL intents, and process them here.
        // Every intent, CANCEL included, is still passed on to onHandleIntent
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is raised first, so a worker that has just finished loading or
                // expanding still reports the request as cancelled.
                cancelRequested = true;
                // Interrupt the loading of the playlist file, if necessary
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Interrupt the expanding of the playlist, if necessary
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The expand action, when it checks for cancelRequested, will call setStatus and broadcastError
                stopSelf();
            }
        }

        // CANCEL is also passed on and queued, but onHandleIntent has no branch for it.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Loads filename on the worker thread and checks its age. It returns null when the load is
     * cancelled, failed, stale or missing, and leaves the reason in status. A maxAgeMillis of 0 or
     * less skips the age check. With 86400000, a file stamped 90000000 ms ago is STALE, and so is
     * one stamped 5000 ms in the future.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Published to the volatile field before load, so a CANCEL can mark it while the file is
        // being read.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader == null) {
            return playlist;
        }

        // Assigned on both catch paths, so setStatus below always has a value once an exception
        // was caught.
        PlaylistStatus errorStatus;

        try {
            // now is taken before loading, so the time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            // Runs synchronously on the worker thread; a CANCEL during it marks the loader, and
            // the check just below sees that mark.
            playlistLoader.load(this, filename);
            if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                // timestamp comes from the loaded file; ageMs is negative when that stamp lies
                // after now.
                long ageMs = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis) ) { // Timestamp in the future or file too old
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else { // File age OK
                    // Only a fresh playlist is built and reported to AudioService; a stale one is
                    // never built.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one. FileNotFoundException is its
            // subclass, so a missing file is reported as NOT_FOUND.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader. A null playlist or a null or empty
     * filename ends as ERROR_SAVING. Success ends as SAVED. Because playlistLoader is replaced, a
     * CANCEL during the save marks the saver CANCELLED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before a saver is made, so playlistLoader keeps the earlier loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The ERROR names the file only when the file name is not null.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            // Any IOException from the write leads to ERROR_SAVING and an ERROR broadcast with the
            // file name.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is written through to SharedPreferences, so readStatus in other components
     * still sees it after this service is gone.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first, so a broadcast built right after reads the new status even if
        // storing the preference fails, because commit reports failure only through its return
        // value.
        status = playlistStatus;
        saveStatusPref(STATUS_PREF, playlistStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus val) {
        // MODE_PRIVATE keeps the preferences file to this app; readStatus opens the same name.
        SharedPreferences savePreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (savePreferences != null) { // Defensive programming
            SharedPreferences.Editor prefEditor = savePreferences.edit();
            if (prefEditor != null) {
                // Stored as the enum constant's name, which readStatus turns back into the
                // constant with valueOf.
                prefEditor.putString(key, val.name());
                // commit writes synchronously. Here it runs on the worker thread, and the value is
                // stored before the following result intent is built.
                prefEditor.commit();
            }
        }
    }

    /**
     * SAVED carries only the file name, not the playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent successIntent = new Intent();
        successIntent.setAction(PLAYLIST_SAVED_ACTION);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(FILENAME_EXTRA, filename
        );
        broadcastManager.sendBroadcast(successIntent);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        // Example: an EXPAND with no last playlist sends the status ERROR_EXPANDING with neither a
        // file name nor an id.
        Intent failureIntent = new Intent();
        failureIntent.setAction(ERROR_ACTION);
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(STATUS_EXTRA,
                status.name()
        );
        if (filename != null) {
            failureIntent.putExtra(FILENAME_EXTRA,
                    filename
            );
        }
        if (playlistId != null) {
            failureIntent.putExtra(PLAYLIST_ID_EXTRA,
                    playlistId
            );
        }
        broadcastManager.sendBroadcast(failureIntent);
    }

    /**
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Lets other classes build the action strings, such as the prefix followed by
        // broadcast.PLAYLIST_LOADED, since the constants themselves are private.
        return ACTION_PREFIX;
    }

    /**
     *
     * @return the last playlist
     */
     static Playlist getLastPlaylist() {
         // Returns null until a LOAD, an EXPAND or setLastPlaylist has supplied a playlist.
         return lastPlaylist;
     }

    /**
     * @param playlist the playlist to set
     */
    static void setLastPlaylist(Playlist playlist) {
        // Lets a caller prepare an EXPAND or SAVE without a prior LOAD; the next request of either
        // kind works on this playlist.
        lastPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the staleness check, so the file is loaded however old it is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so it is delivered here without any filter
        // matching.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1589018331_7aa82a93aa_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // Any Activity or Service can be passed, since both are ContextWrappers. The default given
        // to getString is never used, because contains is checked first.
        SharedPreferences savePreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (savePreferences != null) { // Defensive programming
            if (savePreferences.contains(STATUS_PREF)) {
                currentStatus = PlaylistStatus.valueOf(
                        savePreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     * These read the persisted status, not the field. A status left as LOADING or EXPANDING by a
     * process that died stays that way until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True only for EXPANDING; once a save-after-expand request has moved on to SAVING, this gives
     * false.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Any finished status, such as SAVED or ERROR_SAVING, gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
}
