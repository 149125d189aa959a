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
 * Manages loading playlists, expanding them from resource arrays and saving them.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audioplayer_1589018813_4aaed23be2_PlaylistManager extends IntentService
{
    /**
     * Broadcast when the playlist has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when the playlist has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when the playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when a playlist could not be loaded (for example not found or too old).
     * The status extra indicates the cause.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when loading, expanding or saving a playlist failed or was cancelled.
     * The status extra indicates the cause.
     */
    public static final String ACTION_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * This is the intent action associated with loading playlists.
     * Expects extras for the playlist name and how old the playlist file
     * can be.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * This is the intent action associated with expanding playlists.
     * Expects extras for the resource IDs of the track arrays.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * This is the intent action associated with cancelling playlists being loaded/expanded.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * This is the intent action associated with saving playlists.
     * Expects an extra for the filename to save.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * This is the maximum age of a playlist in milliseconds,
     * if it was last modified more than this many milliseconds ago
     * it will be considered stale.
     */
    private static final String ARG_MAX_AGE_MILLISECS =
        getExtraPrefix() + "MAX_AGE_MILLISECS";

    /**
     * This is the number of milliseconds in a day.
     */
    private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * This is the default maximum age of a playlist in milliseconds.
     *
     * @see ARG_MAX_AGE_MILLISECS
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = MILLISECONDS_PER_DAY;

    /**
     * This is an extra to specify the filename of the playlist to load.
     */
    public static final String ARG_FILENAME = getExtraPrefix() + "FILENAME";

    /**
     * This is an extra to specify the resource ID of the filenames to expand.
     */
    private static final String ARG_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";

    /**
     * This is an extra to specify the resource ID of the track titles for local files,
     * in the same order as the filenames.
     */
    private static final String ARG_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";

    /**
     * This is an extra to specify the resource ID of the track descriptions for local files,
     * in the same order as the filenames.
     */
    private static final String ARG_DESCRIPTIONS_RES_ID =
        getExtraPrefix() + "DESCRIPTIONS_RES_ID";

    /**
     * This is an extra to specify the resource ID of the track types
     * for the files in the same order as the filenames.
     */
    private static final String ARG_TRACK_TYPES_RES_ID =
        getExtraPrefix() + "TRACK_TYPES_RES_ID";

    /**
     * This is an extra to specify if the playlist should be saved after expanding.
     */
    private static final String ARG_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

    /**
     * This is an extra with the ID of the playlist.
     */
    public static final String ARG_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";

    /**
     * This is an extra with the status of the playlist manager.
     */
    private static final String ARG_STATUS = getExtraPrefix() + "STATUS";

    /**
     * This is the name of the shared preference file storage that
     * contains information about the playlist.
     */
    private static final String PLAYLIST_PREF_NAME = "com.briradex.songs.amardig.Audioplayer_1589018813_4aaed23be2.PlaylistManager";

    /**
     * This is the name of the shared preference for storing the playlist status as a PlaylistStatus.
     */
    private static final String PLAYLIST_STATUS_PREF_NAME = "STATUS";

    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by an expand request and kept afterwards, so a later load still sees the last
     * expander's cancelled state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The status of the playlist processing.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by CANCEL and never reset, so later loads and expands in this instance report the
     * cancellation too.
     */
    private volatile boolean cancelled;

    /**
     * This is the loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate, so broadcasts only work once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1589018813_4aaed23be2_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589018813_4aaed23be2_PlaylistManager");
    }

    /**
     * Helper method to create an intent to trigger the loading of a playlist file.
     *
     * @param context The activity's context.
     * @param playlistFilename The playlist filename.
     * @return An intent to perform the loading.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // The action selects the branch in onHandleIntent; the component makes it an explicit
        // intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1589018813_4aaed23be2_PlaylistManager.class);
        intent.putExtra(ARG_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // loads. The one-day default (86,400,000 ms) applies only when this extra is absent.
        intent.putExtra(ARG_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed; status tells
     * which. If the loader fails or is cancelled without throwing, status stays LOADING. Example:
     * now 100,000, timestamp 40,000, max age 50,000 gives diff 60,000, so STALE. A negative
     * diff (modified in the future) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long diff = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Helper method to read the playlist status that is shared between threads.
     *
     * @param context A context wrapper to access preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Stored as the enum name. Returns UNKNOWN if nothing was written yet. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREF_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PLAYLIST_STATUS_PREF_NAME))
            {
                String statusName = prefs.getString(PLAYLIST_STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Returns the prefix for actions dispatched to this service.
     */
    public static String getActionPrefix()
    {
        // Extras use a different prefix; see getExtraPrefix.
        return "com.briradex.songs.amardig.Audioplayer_1589018813_4aaed23be2.PlaylistManager.";
    }

    /**
     * Sets the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist list)
    {
        // Static so the playlist outlives this service instance. An IntentService stops once its
        // queue is empty.
        loadedPlaylist = list;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING with an
     * error broadcast, as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING must be set before writing, because onDestroy does not cancel the loader
            // while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Error broadcasts from saving carry the filename only, no playlist ID.
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcast status extras. The preference feeds the static readers, so
     * both must change together.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatusPref(PLAYLIST_STATUS_PREF_NAME, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(ARG_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void writeStatusPref(String prefKey, PlaylistStatus statusValue)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefKey, statusValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus before broadcastError.
        result.putExtra(ARG_STATUS, status.name());
        if (filename != null)
        {
            result.putExtra(ARG_FILENAME, filename);
        }
        if (playlistId != null)
        {
            result.putExtra(ARG_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored preference, not the field, so they need no service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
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
        // The loader is not marked cancelled during a save, so a pending write is left alone.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles intent requests to load, expand and save playlist files.
     * This method is invoked on a worker thread with a request to process.
     * Only one Intent is processed at a time,
     * but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up
     * other requests to this service, but it will not block the application's UI.
     */
    @Override
    protected void onHandleIntent(Intent input)
    {
        // Requests run one at a time on the worker thread. Every branch sets status first, so the
        // static readers see LOADING, EXPANDING or SAVING while the work runs.
        if (input != null)
        {
            final String action = input.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = input.getStringExtra(ARG_FILENAME);

                // Without the extra a playlist older than one day counts as stale.
                // createLoadIntent always sends 0.
                long maxAgeMilliSecs = input.getLongExtra(ARG_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_PLAYLIST_AGE);

                if (playlistFilename == null ||
                    "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

                    // A cancel request, or a cancelled loader or expander, reports
                    // CANCELLED_LOADING even when a playlist was returned.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;
                            result.putExtra(ARG_FILENAME, playlistFilename);
                            result.putExtra(ARG_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else
                    {
                        Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING here, or LOADING when the
                        // loader failed without an exception.
                        result.putExtra(ARG_STATUS, status.name());
                        result.putExtra(ARG_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding needs a playlist from an earlier load or expand. Without one it
                // reports ERROR_EXPANDING and no ID.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist sourcePlaylist = getLoadedPlaylist();
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    playlistId = sourcePlaylist.id;

                    // All four array IDs must be supplied; each defaults to 0 when absent.
                    int filesResId = input.getIntExtra(ARG_FILES_RES_ID, 0);
                    int titlesResId = input.getIntExtra(ARG_TITLES_RES_ID, 0);
                    int descriptionsResId = input.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = input.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = input.getStringExtra(ARG_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (!"".equals(playlistFilename) &&
                            input.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false));

                    // The expanded playlist, built from the loaded one
                    Playlist playlist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlistId, sourcePlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The source playlist's metadata is carried over.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.artwork = sourcePlaylist.artwork;

                                // The four arrays are matched by index.
                                playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, so a cancel that arrives
                    // mid-expand discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast
                            // and before saving, so later SAVE requests write the expanded list.
                            loadedPlaylist = playlist;
                            result.putExtra(ARG_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving runs after the EXPANDED broadcast. Its outcome arrives as a
                            // separate SAVED or ERROR broadcast.
                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this request runs, including the result
                // of an earlier expand.
                String playlistFilename = input.getStringExtra(ARG_FILENAME);
                savePlaylist(loadedPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping without a start ID ends the service even with requests still queued.
            // onDestroy then cancels running work.
            stopSelf();
        }
        // The cancel intent is still handed to IntentService, so it is queued and reaches the
        // empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    private static String getExtraPrefix()
    {
        // Extras sent by other components must use exactly this prefix, which differs from the
        // action prefix.
        return "com.briradex.songs.amardig.PlaylistManager.extra.";
    }
}
