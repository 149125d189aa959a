/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences, so the static status checks can read progress
 * from any ContextWrapper without a reference to the service. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand requests use as their source and save
 * requests write out. Cancel requests are caught in onStartCommand on the main thread, so they can
 * flag the loader or expander while a queued request is still being handled.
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

public class Audioplayer_1589018238_f92956463d_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names, so receivers must filter on these full strings.
	 */
	private static final String ACTION_PREFIX
		= "com.briradex.songs.amardig.Audioplayer_1589018238_f92956463d"
		+ ".PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX
		= "com.briradex.songs.amardig.PlaylistManager.";

	/**
	 * In the shown code the only entry written to this preferences file is STATUS_KEY.
	 */
	private static final String PREFS_NAME
		= "com.briradex.songs.amardig.Audioplayer_1589018238_f92956463d"
		+ ".PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String STATUS_KEY = "STATUS";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives each service instance; it is read and written by the static accessors
	 * and by the worker thread in onHandleIntent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a load started
	 * with this intent accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1589018238_f92956463d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, the loader reports failure, the data is stale, or
	 * an exception occurs; the status is set only on the stale, fresh and exception paths.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// With a max age of 86,400,000 ms and a timestamp two days old, the age is
						// 172,800,000 ms, which is over the limit, so the result is STALE with no
						// playlist. A timestamp in the future gives a negative age and is also
						// treated as stale.
						long ageInMilliseconds = now - loader.timestamp;
						if (maxAgeMillisecs > 0L && (ageInMilliseconds < 0L
								|| ageInMilliseconds > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist before onHandleIntent stores
							// it as currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and any other IOException gives ERROR_LOADING;
				// both cases return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf maps the name written by
	 * saveStatus back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs
			= contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist,
			String filename) {

		boolean errorsOccurred = false;

		// A null playlist, or a null or empty filename, skips writing entirely and ends as
		// ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			errorsOccurred = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Sent only after save returns without an IOException.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorsOccurred = true;
				}
			}
		}
		if (errorsOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Because saveStatus uses commit, which writes synchronously, readStatus sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPrefs
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, playlistStatus.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell, for example, CANCELLED_LOADING apart
		// from ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	public Audioplayer_1589018238_f92956463d_PlaylistManager() {
		// The name given to super is the name of the IntentService worker thread.
		super("Audioplayer_1589018238_f92956463d_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this; onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left running, while a pending or running load is marked cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the max age defaults to 86,400,000 ms, which is one
				// day.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel overrides whatever status loadPlaylist set and discards any loaded
					// playlist. A cancelled expander left over from an earlier expand also counts
					// here.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or it
						// stays LOADING when the loader failed or was cancelled without an
						// exception.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already published by a load or an earlier expand;
				// without one the request ends as ERROR_EXPANDING with no ids.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String existingPlaylistId = sourcePlaylist.id;
					// Each of these extras must name a string array resource, because 0 is not a
					// valid resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename still passes this check
					// and is then rejected by savePlaylist as ERROR_SAVING.
					boolean savePlaylistAfterExpanding
						= !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the source's id and title, so
								// receivers see the same playlist id before and after expanding.
								expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Carries the source playlist's metadata into the expanded
									// one.
									expander.description = sourcePlaylist.description;
									expander.category = sourcePlaylist.category;
									expander.author = sourcePlaylist.author;
									expander.artwork = sourcePlaylist.artwork;
									playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					// A cancel that arrives during addTracks or build is detected here, after the
					// work has finished.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the optional save, so the
								// save writes out the expanded playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
							if (savePlaylistAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so a cancel takes effect at once instead of waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the intent; a CANCEL that reaches onHandleIntent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
