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
 * IntentService that loads, expands and saves Playlists off the UI thread and
 * reports the results through local broadcasts.
 */
public class Audioplayer_1589017906_59a8ff41d0_PlaylistManager extends IntentService {

	/** Broadcast Actions **/

	/** This action will be broadcast by this service when a Playlist load
	 * successfully completes. */
	static final String PLAYLIST_LOADED =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** This action will be broadcast by this service when a Playlist load
	 * did not produce a Playlist. */
	static final String PLAYLIST_NOT_LOADED =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** This action will be broadcast by this service when a Playlist save
	 * successfully completes. */
	static final String PLAYLIST_SAVED =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** This action will be broadcast by this service when a Playlist expansion
	 * completes. */
	static final String PLAYLIST_EXPANDED =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** This action will be broadcast by this service when a Playlist load
	 * attempt fails, a Playlist save attempt fails, or a Playlist expansion
	 * attempt fails. */
	static final String ERROR =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager.broadcast.ERROR";

	/** The playlist file name, attached to load, save and error broadcasts
	 * and read from incoming Intents. */
	static final String EXTRA_FILENAME =
		"com.briradex.songs.amardig.PlaylistManager.extra.FILENAME";

	/** The playlist id, attached to loaded, expanded and error broadcasts. */
	static final String EXTRA_PLAYLIST_ID =
		"com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

	/** The status name, attached to the PLAYLIST_NOT_LOADED and ERROR
	 * broadcasts. */
	static final String EXTRA_STATUS =
		"com.briradex.songs.amardig.PlaylistManager.extra.STATUS";

	/** SharedPreferences file name **/
	protected static final String PLAYLIST_PREFS_FILE =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager";

	/** Actions supported for this IntentService. */
	private static final String ACTION_BASE =
		"com.briradex.songs.amardig.Audioplayer_1589017906_59a8ff41d0.PlaylistManager.action.";

    private static final String ACTION_LOAD =
        ACTION_BASE + "LOAD";

    private static final String ACTION_SAVE =
        ACTION_BASE + "SAVE";

    private static final String ACTION_EXPAND =
        ACTION_BASE + "EXPAND";

    private static final String ACTION_CANCEL =
        ACTION_BASE + "CANCEL";

    /**
     * Extras supported for this IntentService, to be used with any of the
     * intent actions.
     */
    private static final String EXTRA_BASE =
        "com.briradex.songs.amardig.PlaylistManager.extra";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_BASE + ".MAX_AGE_MILLISECS";

    private static final String EXTRAS_FILES_RES_ID =
        EXTRA_BASE + ".FILES_RES_ID";

    private static final String EXTRAS_TITLES_RES_ID =
        EXTRA_BASE + ".TITLES_RES_ID";

    private static final String EXTRAS_DESCRIPTIONS_RES_ID =
        EXTRA_BASE + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRAS_TRACK_TYPES_RES_ID =
        EXTRA_BASE + ".TRACK_TYPES_RES_ID";

    private static final String EXTRAS_SAVE_AFTER_EXPANDING =
        EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /** Keys for SharedPreferences **/
    private static final String STATUS = "STATUS";

    /** The most recently loaded or expanded Playlist. **/
    private static Playlist currentPlaylist = null;

    /** Used to send local broadcasts. **/
    private LocalBroadcastManager broadcastManager;

    /** The loader (load and save) and expander last used, kept for CANCEL and onDestroy. **/
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /** This variable tracks status within this service. **/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** This variable tracks cancellation within this service. **/
    private volatile boolean cancelled;

    /**
     * Create an Intent to include with a startService call in order to LOAD a
     * Playlist with this class.
     * @param context - Context to pass to the Intent constructor.
     * @param fileName - File name of the Playlist to be loaded.
     * @return Intent object to pass to IntentService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1589017906_59a8ff41d0_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this Intent always
        // reads the saved file. The 24-hour default in onHandleIntent applies only when the extra
        // is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	/**
	 * Load a Playlist from the store.
	 * @param fileName - String representing the playlist file name.
	 * @param maxAgeMillis - If a playlist has been saved previously, reload it
	 * only if current time minus the save time does not exceed this age limit.
	 * @return the loaded Playlist, or null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in a field so that onDestroy and a CANCEL arriving through
		// onStartCommand can mark it cancelled while load() is still running.
		store = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader activeLoader = store;
		if (activeLoader != null) {
			try {
				// The time is taken before load(), so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				activeLoader.load(this, fileName);
				if (activeLoader.isCancelled() || activeLoader.hasFailed()) {
					// Loading was cancelled or interrupted; leave playlist null.
				} else {
					// Example: maxAgeMillis 86400000 (24 h) and a save 25 h ago give age 90000000,
					// so the result is STALE. A negative age, from a save time in the future, is
					// also STALE.
					long age = now - activeLoader.timestamp;
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
							// Returns before getPlaylist, so a stale file is never parsed and
							// AudioService is not notified.
							return playlist;
						}
					}
					playlist = activeLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Leave playlist variable null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Leave playlist variable null.
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}

	/**
	 * Read the saved status from the ContextWrapper object. Parameter must not
	 * be null.
	 * @param context - ContextWrapper whose SharedPreferences are read.
	 * @return the saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
            // constant. Renaming a constant therefore breaks reading of statuses saved under the
            // old name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, not the field. They can be called from any context
	 * and show the last status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	public Audioplayer_1589017906_59a8ff41d0_PlaylistManager() {
		super("Audioplayer_1589017906_59a8ff41d0_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Obtain broadcast manager for local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A playlist save is not cancelled on destroy. Only a load or expansion that is still
		// running or waiting is cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
        super.onDestroy();
	}

	/**
	 * Handle the load, expand and save intent actions off the UI thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService handles one Intent at a time on its worker thread. store and expander
        // therefore belong to the Intent in progress, or to the last one handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so that isLoadingOrExpanding is true while the file
                // name is checked and the file is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails without touching the store. The error broadcast
                // carries the name only if it is not null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist playlist = null;
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Report a cancellation if it was requested while loading.
                if ( cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING after an interrupted load.
                if (playlist == null) {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
                    return;
                }
                if (playlist != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so that receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on currentPlaylist. A successful LOAD or a call to
                // setCurrentPlaylist must come first, or this Intent fails with ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                }
                // The list of files
                int filesResId = intent.getIntExtra(EXTRAS_FILES_RES_ID, 0);
                // The list of descriptive names from which to construct
                // titles for the newly constructed tracks
                int titlesResId = intent.getIntExtra(EXTRAS_TITLES_RES_ID, 0);
                // The list of more detailed descriptive names from which to
                // construct descriptions for the newly constructed tracks
                int descriptionsResId = intent.getIntExtra(EXTRAS_DESCRIPTIONS_RES_ID, 0);
                // the track types for the newly constructed tracks.
                int trackTypesResId = intent.getIntExtra(EXTRAS_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean storeExpandedPlaylist =
                        (! "".equals(fileName)) &&
                        intent.getBooleanExtra(EXTRAS_SAVE_AFTER_EXPANDING, false);
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so that a CANCEL or onDestroy can stop
                        // addTracks() while it runs.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            expander.artwork = basePlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    // Expansion cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    // Expansion failed!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // Called with the expanded playlist, before currentPlaylist is replaced by it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(PLAYLIST_EXPANDED);
                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, a SAVE Intent writes the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedBroadcast);
                }
                if (storeExpandedPlaylist) {
                    // Saving runs after the EXPANDED broadcast and overwrites the status with
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, fileName);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes currentPlaylist. The Intent supplies only the file name.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
		return;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent is queued. A CANCEL therefore
        // reaches the running loader or expander at once, and its own turn in onHandleIntent does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Tell expander and store to stop running.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Save a Playlist to the Android internal store.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Rejected input is reported without creating a store. The file name is attached only if
		// it is not null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing store here means onDestroy sees the saver. It leaves the saver running because
		// the status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
		    store.save(this, fileName);
		    setStatus(PlaylistStatus.SAVED);
		    sendSavedBroadcast(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	private void sendSavedBroadcast(String fileName) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedBroadcast);
	}

    /**
     * Broadcast the current status to any listeners concerned with the
     * loading/saving/expanding of playlists.
     * @param fileName - Playlist file name; not attached if null.
     * @param playlistId - Playlist id; not attached if null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason sent is this.status, so setStatus must run before every call.
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * The field feeds the broadcasts, and the preference feeds the static status checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    /**
     * Write a status to the SharedPreferences, where it can be read from any
     * context wrapper of this application.
     * @param keyPreference - Key under which the status is written (STATUS).
     * @param status - Status to write to the SharedPreferences.
     */
    private void writeStatus(String keyPreference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyPreference, status.name());
                // commit writes synchronously, so a later readStatus sees this value. Blocking is
                // acceptable because callers run on the worker thread.
                editor.commit();
            }
        }
    }
}
