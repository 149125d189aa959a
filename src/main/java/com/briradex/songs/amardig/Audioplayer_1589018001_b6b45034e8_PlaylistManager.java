package com.briradex.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.briradex.songs.amardig.Playlist.PlaylistExpander;
import com.briradex.songs.amardig.Playlist.PlaylistLoader;
import com.briradex.songs.amardig.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}s in the background.
 */
public class Audioplayer_1589018001_b6b45034e8_PlaylistManager extends IntentService
{
	/* Actions supported */
	
	/**
	 * Launches {@link Playlist} loading in an {@link IntentService}, 
	 * sending {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#BROADCAST_PLAYLIST_LOADED} or
	 * {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED} to
	 * notify the caller that {@link Playlist} loading has completed.
	 */
	@SuppressWarnings("javadoc")
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Launches {@link Playlist} expanding in an {@link IntentService}, 
	 * sending {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED} upon completion.
	 * @see {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#ACTION_LOAD}
	 */
	@SuppressWarnings("javadoc")
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * Launches {@link Playlist} saving in an {@link IntentService}, 
	 * sending {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#BROADCAST_PLAYLIST_SAVED} upon completion.
	 * @see {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#ACTION_LOAD}
	 */
	@SuppressWarnings("javadoc")
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * Cancels/terminates {@link Playlist} loading or expanding.
	 * @see {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#ACTION_LOAD}
	 */
	@SuppressWarnings("javadoc")
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/* notifications */
	
	/**
	 * Playlist was loaded successfully and is available from
	 * {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#getCurrentPlaylist()}.
	 * @see {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Playlist failed to load. Includes {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#EXTRA_STATUS} for 
	 * the reason why.
	 * @see {@link Audioplayer_1589018001_b6b45034e8_PlaylistManager#EXTRA_STATUS}
	 */
	@SuppressWarnings("javadoc")
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Playlist was expanded successfully.
	 * @see {@link Playlist}
	 */
	@SuppressWarnings("javadoc")
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent only after a successful save. It carries EXTRA_FILENAME.
	 */
	@SuppressWarnings("javadoc")
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent on any failure or cancellation. EXTRA_STATUS holds the status name; filename and
	 * playlist id are added only when non-null.
	 */
	@SuppressWarnings("javadoc")
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

// parameters
	/**
	 * {@link Intent} {@link String} extra containing the name of the {@link Playlist} file.
	 */
	@SuppressWarnings("javadoc")
	public static final String EXTRA_FILENAME = "com.briradex.songs.amardig.PlaylistManager.extra.FILENAME";
	/**
	 * String extra holding a PlaylistStatus name, readable with PlaylistStatus.valueOf.
	 */
	@SuppressWarnings("javadoc")
	public static final String EXTRA_STATUS = "com.briradex.songs.amardig.PlaylistManager.extra.STATUS";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_PLAYLIST_ID = "com.briradex.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * Int extras naming string-array resources. Absent extras read as 0, and getStringArray(0)
	 * throws Resources.NotFoundException, so an expand request needs all four.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.briradex.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.briradex.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briradex.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briradex.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Only honoured when EXTRA_FILENAME is not empty. A missing filename still passes that test
	 * and then fails in savePlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briradex.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * {@link Intent} {@link Long} extra containing the maximum age in milliseconds of a {@link Playlist}
	 * file that may be loaded; zero or less accepts any age.
	 */
	@SuppressWarnings("javadoc")
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.briradex.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

// things that happen in playlist manager
	
	/**
	 * @return the prefix of the actions and broadcasts of this service
	 */
	public static String getPrefix()
	{
		// Actions and broadcasts share this prefix, so a receiver must register with the exact
		// value built from it.
		return "com.briradex.songs.amardig.Audioplayer_1589018001_b6b45034e8.PlaylistManager.";
	}
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so a loaded playlist outlives this service instance and is shared with whatever
	 * calls getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Reads the last status persisted by setStatus, so other components can query it without
	 * binding. Values are written with name(), so valueOf round-trips them.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.briradex.songs.amardig.Audioplayer_1589018001_b6b45034e8.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * A max age of 0 accepts a file of any age. Without the extra, onHandleIntent applies one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589018001_b6b45034e8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled, so the file is not left half written.
	 */
	@Override
	public void onDestroy()
	{
		/* cancel.. just in case something is in progress */
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	public Audioplayer_1589018001_b6b45034e8_PlaylistManager()
	{
		super(Audioplayer_1589018001_b6b45034e8_PlaylistManager.class.getSimpleName());
	}

	/**
	 * IntentService runs one intent at a time on its worker thread. Cancellation reaches in-flight
	 * work only through onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age when the extra is absent: 1 * 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000l);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					/* the work may have been cancelled in the meantime */
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						/* we got a new playlist, broadcast that */
						if (playlist != null)
						{
							Intent doneLoading = new Intent();
							doneLoading.setAction(BROADCAST_PLAYLIST_LOADED);
							doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers see the new playlist through
							// getCurrentPlaylist.
							Audioplayer_1589018001_b6b45034e8_PlaylistManager.currentPlaylist = playlist;
							doneLoading.putExtra(EXTRA_FILENAME, filename);
							doneLoading.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(doneLoading);
						}
					}
					else
					{
						/* tell the caller the load attempt failed... */
						Intent doneLoading = new Intent();
						doneLoading.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
						// It can still read LOADING if the loader failed without an exception.
						doneLoading.putExtra(EXTRA_STATUS, status.name());
						doneLoading.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(doneLoading);
					}
				}
				else
				{
					/* no filename given, nothing to do */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
				// change it mid-expand.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					final String id = playlist.id;

					// get extras
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = (!"".equals(filename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// expandedPlaylist is null if file not expanded
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so ACTION_CANCEL and onDestroy can cancel it.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] fileList = resources.getStringArray(filesResId);
								String[] titleList = resources.getStringArray(titlesResId);
								String[] descriptionList = resources.getStringArray(descriptionsResId);
								String[] trackTypeList = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;

								expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}
					
					/* Ensure the work hasn't been cancelled in the interim */
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent doneExpanding = new Intent();
							doneExpanding.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneExpanding.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers read the expanded
							// playlist.
							Audioplayer_1589018001_b6b45034e8_PlaylistManager.currentPlaylist = expandedPlaylist;
							doneExpanding.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(doneExpanding);
						}
						/* save the expanded playlist when asked to */
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					/* there is no playlist to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING and
				// BROADCAST_ERROR.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* cancelling is handled in onStartCommand */
			}
		}
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when loading was ended early.
	 * The status records which.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				/* only parse when loading was neither ended early nor failed */
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					/* age of the saved playlist; a negative age counts as stale */
					final long ageMillisecs = now - loader.timestamp;
					// Example: max age 86,400,000 and a playlist saved 2 hours ago gives age
					// 7,200,000, which is fresh. A future timestamp gives a negative age, which is
					// stale unless the max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						// parse and return the Playlist
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						/* notify any listeners that the playlist finished loading. */
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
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
		
		return result;
	}

	/**
	 * Always ends with exactly one broadcast: SAVED on success, or ERROR with status ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field. onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// fall out
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persisted on every change so readStatus and the is* helpers report progress across
	 * components.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String pref, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.briradex.songs.amardig.Audioplayer_1589018001_b6b45034e8.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(pref, value.name());
				// commit writes synchronously. This runs on the worker thread, so the main thread
				// is not blocked.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status must be set before calling, since its name is copied into EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId)
	{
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

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still queued and reaches onHandleIntent
	 * as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Never cleared, so later loads and expands in this instance report cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
