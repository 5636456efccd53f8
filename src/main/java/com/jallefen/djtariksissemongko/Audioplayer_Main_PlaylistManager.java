/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE in arrival order,
 * and each path records a PlaylistStatus through setStatus, which updates the volatile field and
 * commits it to private SharedPreferences so readStatus and the isLoading/isSaving/isExpanding
 * checks can query it from other components. A loaded or expanded playlist is kept in a static
 * field that SAVE later writes, so a save depends on an earlier load, expand or setCurrentPlaylist
 * call. CANCEL is intercepted in onStartCommand on the main thread, where it flags the running
 * loader or expander and stops the service.
 */
package com.jallefen.djtariksissemongko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Main_PlaylistManager extends IntentService {

	/**
	 * Serves as the SharedPreferences file name and as the stem of every action name; getPrefix
	 * hands it out with a trailing dot.
	 */
	private static final String PREFIX = "com.jallefen.djtariksissemongko.Audioplayer_1612337033_89f91350d4.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.jallefen.djtariksissemongko.PlaylistManager.extra";
	
	/**
	 * Key under which setStatus persists the enum name.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * these actions.
	 */
	private static final String PLAYLIST_LOADED_ACTION = PREFIX + ".broadcast" + ".PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + ".broadcast" + ".PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_SAVED_ACTION = PREFIX + ".broadcast" + ".PLAYLIST_SAVED";
	
	private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + ".broadcast" + ".PLAYLIST_EXPANDED";
	
	private static final String ERROR_ACTION = PREFIX + ".broadcast" + ".ERROR";
	
	private static final String LOAD_ACTION = PREFIX + ".action" + ".LOAD";
	
	private static final String CANCEL_ACTION = PREFIX + ".action" + ".CANCEL";
	
	private static final String SAVE_ACTION = PREFIX + ".action" + ".SAVE";
	
	private static final String EXPAND_ACTION = PREFIX + ".action" + ".EXPAND";
	
	private static final String STATUS_EXTRA = EXTRA_PREFIX + ".STATUS";
	
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + ".FILENAME";
	
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".PLAYLIST_ID";
	
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".FILES_RES_ID";
	
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".TITLES_RES_ID";
	
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * A value of 0 turns the staleness check off; an intent without this extra gets one day.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader worker;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only onStartCommand sets it, and nothing here resets it, so it stays true until a new
	 * instance is created.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

    public Audioplayer_Main_PlaylistManager() {
		super("Audioplayer_1612337033_89f91350d4_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so loads started from this intent always skip the staleness check.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent startIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_Main_PlaylistManager.class);
		startIntent.putExtra(FILENAME_EXTRA, filename);
		startIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return startIntent;
    }
    
    /**
     * Returns null whenever nothing is read (stale, missing file, failure or cancel); the status
     * saved on the way tells those cases apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.worker = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.worker != null) {
			try {
				final long requestTime = System.currentTimeMillis();
				this.worker.open(this, filename);
				if (!(this.worker.isCancelled() || worker.hasFailed())) {
					// Example with a max age of 86400000: a timestamp 90000000 ms before the
					// request gives age 90000000, which is stale; a timestamp in the future gives
					// a negative age and is also stale.
					final long age = requestTime - worker.timestamp;
					final boolean isStale = (maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs);
					if (!isStale) {
						playlist = this.worker.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before currentPlaylist is set
						// in broadcastPlaylistLoaded.
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (worker.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, which can date from an earlier run; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
		    	result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }

    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	// commit writes synchronously, so the new status is readable before any broadcast that
    	// follows.
    	saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
     * writing anything.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) ||	("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.worker = new Playlist.PlaylistLoader(playlist);
		if (this.worker != null) {
			try {
				this.worker.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
			}
		}
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading, and below as saving too, because an expand can end in a
    	// save.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
    	return PREFIX + ".";
    }

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a waiting or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((worker != null) && (worker.isWaiting() || worker.isRunning())) {
				worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isWaiting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Even when the load itself finished, a late cancel makes this report
				// CANCELLED_LOADING, though AudioService has already been given the playlist.
				if (this.cancelled || (this.worker != null && this.worker.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        	return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					broadcastPlaylistNotLoaded(filename);
				}				
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist origPlaylist = getCurrentPlaylist();
				if (origPlaylist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
				}
				final String playlistId = origPlaylist.id;
				// All four ids must be supplied: 0 is no valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String path = intent.getStringExtra(FILENAME_EXTRA);
				// A missing path gets past the empty check, so a save is attempted and
				// savePlaylist turns it into ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(path)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (this.cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, origPlaylist.id);
		        	return;
				}
				else if (origPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
				        // The expander keeps the id, title and metadata of the current playlist
				        // and only adds the tracks read from the four resource arrays.
				        this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
						if (this.expander != null) {
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
					        this.expander.description = origPlaylist.description;
					        this.expander.author = origPlaylist.author;
					        this.expander.link = origPlaylist.link;
					        this.expander.imageUrl = origPlaylist.imageUrl;
					        playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
				}
				else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
				}
				// AudioService, the broadcast and the current playlist all get the expanded one.
				AudioService.playlistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				// The status then moves on from EXPANDED to SAVING and ends at SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, path);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment, so a null there ends in
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String path = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, path);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, String path) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(PLAYLIST_LOADED_ACTION);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			setCurrentPlaylist(playlist);
			i.putExtra(FILENAME_EXTRA, path);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);			
		}
	}

	/**
	 * The status name in the extras tells receivers which failure occurred; a null path or id is
	 * simply left out.
	 */
	private void broadcastError(String path, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (path != null) {
			i.putExtra(FILENAME_EXTRA, path);			
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);			
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String path) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, depending on why
		// loadPlaylist returned null.
		i.putExtra(STATUS_EXTRA, status.name());
		i.putExtra(FILENAME_EXTRA, path);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String path) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, path);
		broadcastManager.sendBroadcast(i);			
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(PLAYLIST_EXPANDED_ACTION);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the static field is updated before receivers are told.
			setCurrentPlaylist(playlist);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.worker != null) {
					worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
