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
 * A service to load, expand, and save playlists. It handles all the requests to load, expand, and
 * save playlists.
 */
public class Audioplayer_1589018074_9c3c941757_PlaylistManager extends IntentService
{
	/** The action prefix for this service. */
	private static final String ACTION_PREFIX =
	    "com.briradex.songs.amardig.Audioplayer_1589018074_9c3c941757.PlaylistManager.";

	/** The prefix of the extras used by this service. */
	private static final String EXTRA_PREFIX = "com.briradex.songs.amardig.PlaylistManager.";

	/** The load playlist action for this service. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** The expand playlist action for this service. */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** The save playlist action for this service. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** The cancel request for this service. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** The playlist loaded broadcast. */
	static final String
	    BRC_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** The playlist expanded broadcast. */
	static final String
	    BRC_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** The playlist saved broadcast. */
	static final String
	    BRC_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** The playlist not loaded broadcast. */
	static final String
		BRC_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** The action broadcast when an error occurs. */
	static final String
		BRC_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Broadcast status extra. */
	static final String
		BRC_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/** Broadcast filename extra. */
	static final String
		BRC_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/** Broadcast playlist ID extra. */
	static final String
		BRC_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** Preferences file name. */
	private static final String
	    PREFS_NAME =
	        "com.briradex.songs.amardig.Audioplayer_1589018074_9c3c941757.PlaylistManager";

	/** Preference key for status. */
	private static final String PREF_STATUS = "STATUS";

	/** Filename extra. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Resource ID of the file list extra. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** Resource ID of the title list extra. */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** Resource ID of the description list extra. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** Resource ID of the track types list extra. */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Playlist status extra. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** The maximum allowable age of the saved playlist. */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Flag indicating if a loaded playlist should be expanded then saved. */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
	    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** ID of the playlist that was broadcast. */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Playlist that was loaded / expanded. */
	private static Playlist loadedPlaylist = null;

	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag indicating if the service was cancelled. */
	private volatile boolean cancelled;

	/** Local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** Constructor. */
	public Audioplayer_1589018074_9c3c941757_PlaylistManager()
	{
		// The name labels the worker thread; IntentService handles queued intents one at a time on
		// it, so load, expand and save requests never overlap within one instance.
		super(Audioplayer_1589018074_9c3c941757_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create the load intent.
	 * 
	 * @param ctx
	 *            The context to use.
	 * @param filename
	 *            The playlist filename to load.
	 * @return Load intent.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// The explicit component means only this service receives the intent.
		Intent intent =
		    new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589018074_9c3c941757_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a playlist loaded through this intent
		// is used whatever its age. The one-day default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from a file.
	 * 
	 * @param filename
	 *            Filename of the file with the saved playlist.
	 * @param maxAgeMilliSecs
	 *            The maximum allowed age of the playlist in milliseconds. If the playlist is older
	 *            than this this setting then it is considered stale. The age is calculated by
	 *            subtracting the saved time value for the playlist from the current time. If the
	 *            resulting value is negative, or greater than maxAgeMilliSecs, then the playlist
	 *            is considered stale. Specify 0 to disable this check and retrieve the playlist
	 *            regardless of age.
	 * @return Playlist or null if error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// Try to load the playlist.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Was loading cancelled or did it fail?
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Don't retrieve playlist.
				}
				else
				{
					// Is the playlist stale?
					long age = now - loader.timestamp;
					// Example: saved at 1,000, now 90,000, so age is 89,000, which is fresh under
					// a one-day limit (86,400,000). A negative age, from a save time later than
					// now, counts as stale.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						// Retrieve playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the fresh playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Playlist is stale.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is not printed as an error; callers tell it apart from
				// ERROR_LOADING by this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the load was cancelled, failed, stale, missing or unreadable; the stored
		// status says which.
		return playlist;
	}

	/**
	 * Get the status from the private settings.
	 * 
	 * @param ctx
	 *            The context to use.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// Load the preferences.
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains(PREF_STATUS))
			{
				// valueOf throws for a stored name that no longer matches a constant, so renaming
				// a PlaylistStatus constant breaks reading previously stored values.
				playlistStatus = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
				    PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	/**
	 * Get the action prefix.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Store the provided playlist.
	 * 
	 * @param playlist
	 *            The playlist to store.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Save the playlist.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file to save the saved playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Validate parameters.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Callers get an error broadcast instead of a silent return, carrying ERROR_SAVING as
			// its status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set the status.
		setStatus(PlaylistStatus.SAVING);

		// Try to save the playlist.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				// SAVED is set before the broadcast so receivers reading getStatus see the final
				// state.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved.
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

				// Broadcast not saved.
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set and store the playlist status.
	 * 
	 * @param playlistStatus
	 *            The playlist status to save.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		// The field feeds broadcasts from this instance; the stored copy is what the static
		// getters read.
		status = playlistStatus;
		putStatus(PREF_STATUS, playlistStatus);
	}

	/**
	 * Broadcast playlist saved.
	 * 
	 * @param filename
	 *            The filename the playlist was saved to.
	 */
	private void broadcastSaved(String filename)
	{
		// Load the intent and send to the receiver.
		Intent brc = new Intent();
		brc.setAction(BRC_PLAYLIST_SAVED);
		brc.addCategory(Intent.CATEGORY_DEFAULT);
		brc.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(brc);
	}

	/**
	 * Put the playlist status into the private settings.
	 * 
	 * @param key
	 *            The key to post the playlist status with.
	 * @param val
	 *            The value of the playlist status.
	 */
	private void putStatus(String key, PlaylistStatus val)
	{
		// Load the preferences.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{

			// Get the editor and store the source value.
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null)
			{
				ed.putString(key, val.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees this value.
				ed.commit();
			}
		}
	}

	/**
	 * Broadcast that loading, expanding or saving the playlist failed or was cancelled.
	 * 
	 * @param filename
	 *            If non-null the filename of the playlist that was being loaded or saved.
	 * @param playlistId
	 *            If non-null the playlist ID being expanded.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create the broadcast.
		Intent i = new Intent();
		i.setAction(BRC_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before broadcastError
		// for the broadcast to report the right reason.
		i.putExtra(BRC_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(BRC_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(BRC_EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast it.
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Get the loaded playlist.
	 * 
	 * @return The playlist last loaded / expanded.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Get if we are in the process of expanding the playlist.
	 * 
	 * @param ctx
	 *            The context to use to get the stored status.
	 * @return True then we are expanding the playlist. Otherwise false.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// These checks read the stored status, not a service instance. A status left by a run that
		// never finished stays until the next setStatus.
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get if we are in the process of loading or expanding the playlist.
	 * 
	 * @param ctx
	 *            The context to use to get the stored status.
	 * @return True if in the middle of loading or expanding. Otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get if we are in the process of saving or expanding the playlist.
	 * 
	 * @param ctx
	 *            The context to use to get the stored status.
	 * @return True if in the middle of saving or expanding. Otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Do we need to cancel the loading?
		if (status != PlaylistStatus.SAVING && loader != null
		    && (loader.isPending() || loader.isRunning()))
		{
			// Yes. Cancel loading.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Do we need to cancel the expanding?
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Yes. Cancel expanding.
			expander.cancel();
		}

		// Continue with the destroy code.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Do something with the intent.
		if (intent != null)
		{
			// Get the action.
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;

				// Set the status.
				setStatus(PlaylistStatus.LOADING);

				// Get the parameters; the maximum age defaults to one day.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAgeMilliSecs =
				    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Do we have a filename from which to load the playlist.
				if (filename == null || "".equals(filename))
				{
					// ERROR: No playlist name specified.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					// Load the playlist.
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}

				// Was loading cancelled?
				if (cancelled || (loader != null && loader.isCancelled())
				    || (expander != null && expander.isCancelled()))
				{
					// Set the status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Broadcast a playlist.
					if (playlist != null)
					{
						// Load the intent and send to the receiver.
						Intent brc = new Intent();
						brc.setAction(BRC_PLAYLIST_LOADED);
						brc.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers calling
						// getLoadedPlaylist get this playlist.
						loadedPlaylist = playlist;
						brc.putExtra(EXTRA_FILENAME, filename);
						brc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(brc);
					}
				}
				else
				{
					// Broadcast a message indicating no playlist was available.
					// Load the intent and send to the receiver.
					Intent brc = new Intent();
					brc.setAction(BRC_PLAYLIST_NOT_LOADED);
					brc.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers whether the playlist was stale, missing or
					// unreadable.
					brc.putExtra(BRC_EXTRA_STATUS, status.name());
					brc.putExtra(BRC_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(brc);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set the status.
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist. First we need the current loaded playlist.
				Playlist currPlaylist = loadedPlaylist;
				if (currPlaylist == null)
				{
					// ERROR: No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist destPlaylist = null;
				String playlistId = currPlaylist.id;

				// All four resource IDs must be supplied; 0 is never a valid resource ID, and
				// getStringArray throws NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty filename turns saving off here; a null filename still allows it,
				// and savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Check for cancel.
				if (cancelled)
				{
					// Expanding was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// The cancelled flag is never reset, so every later expand request handled by
					// this instance takes this branch.
					broadcastError(null, currPlaylist.id);
					return;
				}
				else if (currPlaylist != null)
				{
					// Expand the playlist.
					Resources res = getResources();
					if (res != null)
					{
						// Create the expander.
						expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
						if (expander != null)
						{
							// Create an expanded playlist.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copy the playlist settings to the expander.
							expander.description = currPlaylist.description;
							expander.category = currPlaylist.category;
							expander.author = currPlaylist.author;
							expander.artwork = currPlaylist.artwork;

							// Expand the playlist.
							destPlaylist =
							    expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Was expanding cancelled?
				if (expander != null && expander.isCancelled())
				{
					// Set the status.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (destPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(destPlaylist);

					// Broadcast a playlist.
					if (destPlaylist != null)
					{
						// Load the intent and send to the receiver.
						Intent brc = new Intent();
						brc.setAction(BRC_PLAYLIST_EXPANDED);
						brc.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save request
						// writes the expanded version.
						loadedPlaylist = destPlaylist;
						brc.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
						broadcastManager.sendBroadcast(brc);
					}

					// Should we save the playlist?
					if (saveAfterExpanding)
					{
						// The save runs on this worker thread after the expanded broadcast has
						// been sent.
						savePlaylist(destPlaylist, filename);
					}
				}
				else
				{
					// Expansion failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set the status.
				setStatus(PlaylistStatus.SAVING);

				// Get the parameters.
				Playlist playlist = loadedPlaylist;
				// The save uses whatever playlist was last stored statically; if none exists,
				// savePlaylist reports ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Did we receive a cancel request?
		if (intent != null)
		{
			// Get the action.
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, before queuing, because onHandleIntent
			// would only see it after the running request finished.
			if (ACTION_CANCEL.equals(action))
			{
				// Cancelled.
				cancelled = true;

				// - Do we need to cancel the loading?
				if (loader != null)
				{
					// Cancel the loading.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// - Do we need to cancel the expanding?
				if (expander != null)
				{
					// Cancel the expanding.
					expander.cancel();
				}

				// Destroy the service
				stopSelf();
			}
		}

		// The super call still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
