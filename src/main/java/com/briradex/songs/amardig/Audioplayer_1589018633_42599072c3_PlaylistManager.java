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
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread.
 * Progress is kept as a PlaylistStatus in private SharedPreferences, so other components can read
 * it with getStatus() without binding. Results go out as local broadcasts.
 */
public class Audioplayer_1589018633_42599072c3_PlaylistManager extends IntentService {

    // ===============
    // Fields
    // ===============

	// The current status. It is also stored in the SharedPreferences, where
	// getStatus() reads it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three are volatile because onStartCommand() and onDestroy() write them on the main
	 * thread while onHandleIntent() reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ACTION_CANCEL sets this and nothing here resets it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate(); every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist survives this service instance, which stops once its queue is empty.
	 * EXPAND and SAVE work on it.
	 */
	private static Playlist currentPlaylist;
	
    // ===============
    // Constructor
    // ===============

    public Audioplayer_1589018633_42599072c3_PlaylistManager() {
        super("Audioplayer_1589018633_42599072c3_PlaylistManager");
    }

    // -----------------------------------------------------------------------
    // static methods
    // -----------------------------------------------------------------------

    /**
	 * Creates an Intent to load a playlist of any age.
	 * 
	 * @param context
	 *            the context the Intent is created for
	 * @param filename
	 *            the file to load
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action and extra keys must match the strings tested in onHandleIntent(). The extra
		// keys use a shorter prefix than the actions, so don't build them from getPrefix().
		Intent txIntent = new Intent("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1589018633_42599072c3_PlaylistManager.class);
		txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the age check in loadPlaylist(). Without this extra, onHandleIntent() uses
		// 86400000 ms, which is one day.
		txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return txIntent;
	}

    /**
     * Gets the prefix of the action and broadcast names.
     * 
     * @return the prefix
     */
    public static String getPrefix() {
        // Matches the action and broadcast names and the preferences file name followed by a dot.
        // It does not match the extra keys.
        return "com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.";
    }

    /**
     * Gets the status of the PlaylistManager as read from the
     * SharedPreferences.
     * 
     * @param contextWrapper
     *            Cannot be null.
     * @return Returns the status or PlaylistStatus.UNKNOWN if not known yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Initialize result
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Get SharedPreferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager", Context.MODE_PRIVATE);

        // If SharedPreferences could be retrieved and the status key exists
        // then get the status from the preferences and convert it to a valid
        // PlaylistStatus.
        if ((preferences != null)
                && (preferences.contains("STATUS"))) {
            // The stored value is an enum name written by saveStatus().
            result = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

	/**
	 * Returns the current Playlist.
	 * 
	 * @return current Playlist or null if none available
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current Playlist.
	 * 
	 * @param value
	 *            the Playlist to set
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
    // -----------------------------------------------------------------------
    // private methods
    // -----------------------------------------------------------------------

	// loads the playlist. Implements ACTION_LOAD.
	// A fresh playlist is handed over to the AudioService and returned,
	// otherwise null is returned.
	//
	// loader can be quit via IntentService's onDestroy() and
	// via onStartCommand() which is overridden to get a hook for the
	// ACTION_CANCEL intent.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new loader for each load, stored in the field so that CANCEL and onDestroy() reach the
		// one that is running now.
		loader = new Playlist.PlaylistLoader();

		// if loader has been created
		if (loader != null) {
			PlaylistStatus newStatus;
			// FileNotFoundException is a subclass of IOException, so its catch must stay first.
			try {
				// Taken before reading, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				// load the file
				loader.load(this, filename);

				// go on only if loading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// the playlist is stale if its age exceeds the maximum
					// age or is negative; a maximum age <= 0 accepts any age
					long ageMillisecs = now - loader.timestamp;
					// Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
					// ms ago is stale. A stamp 1 ms in the future gives an age of -1 and is stale
					// too.
					if (maxAgeMillisecs <= 0 || ageMillisecs >= 0
							&& ageMillisecs <= maxAgeMillisecs) {

						// create the unexpanded Playlist object from the
						// loaded file
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						// the unexpanded playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
				// After a cancelled or failed read, result is null and the status stays LOADING.
				return result;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, so result is still null.
			setStatus(newStatus);
		}
		return result;
	}
	
	// saves the playlist. Implements ACTION_SAVE.
	// Only acts on playlist != null and a non-empty filename.
	// Broadcasts if saving was successful broadcast.PLAYLIST_SAVED otherwise
	// broadcast.ERROR.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename skips the write and ends in ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here is safe from onDestroy(), which does not cancel the loader
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the arguments are invalid or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the supplied status and stores it in shared preferences.
	 * 
	 * @param newStatus
	 *            the PlaylistStatus constant to store.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory value is what broadcastError() and onDestroy() read. The preferences copy
		// is for getStatus().
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts the filename of the saved Playlist
	 * 
	 * @param filename
	 *            filename saved
	 */
	private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME",
				filename);
		// broadcaster is null until onCreate() has run.
		broadcaster.sendBroadcast(result);
	}

	/**
	 * Stores the supplied status in shared preferences.
	 * 
	 * @param key
	 *            the key to use in the preferences.
	 * @param value
	 *            the PlaylistStatus constant to store.
	 */
	private void saveStatus (String key, PlaylistStatus value){
        SharedPreferences preferences = getSharedPreferences(
                "com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
    			preferencesEditor.putString(key, value.name());
                // commit() writes synchronously, so getStatus() in other components sees the new
                // value once setStatus() returns.
                preferencesEditor.commit();
            }
        }
	}

    /**
     * Broadcasts an error message and the current status.
     * 
     * @param filename
     *            filename involved or null.
     * @param playlistId
     *            playlist id involved or null
     */
	private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the in-memory status, so callers set the status before calling this.
        result.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
			result.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			result.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(result);
	}

    // -----------------------------------------------------------------------
    // static convenience methods
    // -----------------------------------------------------------------------

    /**
     * Determines, whether the PlaylistManager is currently expanding a
     * playlist.
     * 
     * @param contextWrapper
     *            cannot be null - this is only used to get the shared
     *            preferences to read out the PlaylistManager status.
     * @return true, if expanding and false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The status is persisted, so it shows the last value written, even one written by an
        // earlier service instance.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines, whether the PlaylistManager is currently loading or expanding.
     * 
     * @param contextWrapper
     *            cannot be null - this is only used to get the shared
     *            preferences to read out the PlaylistManager status.
     * @return true, if loading or expanding and false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines, whether the PlaylistManager is currently saving or expanding.
     * 
     * @param contextWrapper
     *            cannot be null - this is only used to get the shared
     *            preferences to read out the PlaylistManager status.
     * @return true, if saving or expanding and false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	// -----------------------------------------------------------------------
	// Overrides
	// -----------------------------------------------------------------------

	public void onCreate()  {
		super.onCreate();
		// gets an instance of the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread. A running save is left alone so that the write is not cut off.
	 */
	public void onDestroy()  {
		// stop loading if loading
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// stop expansion if expanding
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread. onStartCommand() has already acted on CANCEL before it is
	 * queued here.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// ACTION_LOAD: Loads the playlist, then broadcasts id and
			// filename.
			if ("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so even a request with no name passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME");
				// The default of 86400000 is 24 * 60 * 60 * 1000 ms.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.briradex.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// The expander may be left over from an earlier EXPAND in this instance. If it
					// is cancelled, this load is also reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent txIntent = new Intent();
								txIntent.setAction("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
								txIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// loadPlaylist() has already handed the playlist to AudioService.
								// This assignment makes it current for EXPAND and SAVE.
								currentPlaylist = result;
								txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME", filename);
								txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID",
										result.id);
								broadcaster.sendBroadcast(txIntent);
							}
						} else {
							// No playlist: it was not found, is stale or
							// could not be loaded.
							Intent txIntent = new Intent();
							txIntent.setAction("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							txIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
							// LOADING after a cancelled or failed read.
							txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.STATUS", status.name());
							txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(txIntent);
						}
					} else {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// ACTION_EXPAND: Expands the current Playlist with the tracks
			// given by the resource ids, hands it over to the service and
			// broadcasts its id via PLAYLIST_EXPANDED. Optionally saves the
			// expanded Playlist afterwards.
			else if ("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once, so a later setCurrentPlaylist() call cannot switch the playlist
				// during expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist result = null;
					String playlistId = playlist.id;
					// All four ids are required. The default 0 is not a valid resource id, and
					// getStringArray() throws Resources.NotFoundException for it.
					int filesResId = intent
							.getIntExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.briradex.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.briradex.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.briradex.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.briradex.songs.amardig.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist() then refuses it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.briradex.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// Stored in the field so that CANCEL and onDestroy() can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The constructor takes only the id and title, so the
									// remaining metadata is copied over by hand.
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									result = expander.addTracks(files, titles, 
											descriptions, 
											trackTypes).build();
								}
							}
						}
					} else {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// A cancellation during addTracks() or build() takes priority over any result.
					if (expander != null && expander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (result != null) {
						    setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent txIntent = new Intent();
								txIntent.setAction("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								txIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								txIntent.putExtra("com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID",
										result.id);
								broadcaster.sendBroadcast(txIntent);
							}
							if (save) {
								// The save runs after the EXPANDED broadcast, and the status moves
								// on to SAVED or ERROR_SAVING.
								savePlaylist(result, filename);
							}
						} else {
						    setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is nothing to expand until a playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// ACTION_SAVE: saves the current playlist
			// Broadcasts if saving was successful broadcast.PLAYLIST_SAVED
			// otherwise broadcast.ERROR.
			else if ("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.briradex.songs.amardig.PlaylistManager.extra.FILENAME"));
			}

			// ACTION_CANCEL - is handled in onStartCommand() to
			// ensure that it is handled immediately, i.e. not when somewhere
			// already in onHandleIntent.
			else if ("com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts during the current
		// onHandleIntent() rather than after it.
		if ( ( intent != null ) && "com.briradex.songs.amardig.Audioplayer_1589018633_42599072c3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() leads to onDestroy(), which cancels again only what is still pending or
			// running.
			stopSelf();
		}
		// Every intent is queued, including CANCEL, which onHandleIntent() then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
