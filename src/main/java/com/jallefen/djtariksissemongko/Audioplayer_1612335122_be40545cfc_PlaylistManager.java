/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, driven by LOAD, EXPAND and SAVE intents whose actions start with the shared prefix. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. Results go out as local broadcasts
 * carrying the status name, file name or playlist id. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE intents read, so those only succeed once a playlist has
 * been set. CANCEL is handled on the main thread in onStartCommand, which flags the loader and
 * expander that onHandleIntent checks after the work returns.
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

public class Audioplayer_1612335122_be40545cfc_PlaylistManager extends IntentService {	
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError; volatile so the main
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because CANCEL and onDestroy on the main thread flag whichever loader or expander
	 * the worker thread last assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1612335122_be40545cfc_PlaylistManager() {
		super("Audioplayer_1612335122_be40545cfc_PlaylistManager");
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any ContextWrapper whether
	 * or not the service is running. Returns UNKNOWN when no STATUS key exists; Enum.valueOf
	 * throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.player.Audioplayer_1612335122_be40545cfc.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
		
	/**
	 * Receivers must build names the same way, for example the prefix plus
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.example.player.Audioplayer_1612335122_be40545cfc.PlaylistManager.";
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1612335122_be40545cfc_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1612335122_be40545cfc_PlaylistManager.class);
		result.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns the age check off in loadPlaylist, which accepts any age when
		// the limit is at most 0; without this extra onHandleIntent would default to one day.
		result.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long loadingStartedMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				// A loader cancelled during open sets no status here, leaving LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if(!loader.isCancelled()) {
					if(!loader.hasFailed()) {
						// Example: loading starts at 100,000 ms and the file timestamp is 40,000,
						// giving an age of 60,000; a limit of 60,000 accepts it and 59,999 marks
						// it STALE. A timestamp later than the start gives a negative age, which
						// is stale unless the limit is at most 0.
						long ageMillisecs = (loadingStartedMillisecs - loader.timestamp);
						if((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
							result = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips writing and goes straight to
		// ERROR_SAVING with an error broadcast.
		Boolean error = (playlist == null) || (filename == null) || "".equals(filename);
		if(!error) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so that onDestroy, seeing status SAVING, leaves this
			// writing loader uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The STATUS extra is the current field value, so callers must call setStatus first; null
	 * filename or id extras are omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent result = new Intent();
		result.setAction(getActionPrefix() + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) {
			result.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null) {
			result.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(result);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent result = new Intent();
		result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(result);
	}
	
	/**
	 * The field is updated before persisting; commit writes synchronously, so readStatus sees the
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String name, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.example.player.Audioplayer_1612335122_be40545cfc.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is waiting or running is marked cancelled unless a save is in progress;
		// the expander is cancelled regardless of status.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if((loader.isWaiting()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if((expander.isWaiting()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000
				// ms, which fits in an int.
				final long maxAgeMillisecs = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); 
				Playlist loadedPlaylist = null;
				if((filename == null) || ("").equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING over whatever status loadPlaylist set.
					if( cancelled || 
						((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The STATUS extra tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						if(loadedPlaylist == null) {
							final Intent result = new Intent();
							result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							
							result.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
							result.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
							
							broadcastManager.sendBroadcast(result);
						}
						else {
							if(loadedPlaylist != null) {
								final Intent result = new Intent();
								result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the new playlist.
								Audioplayer_1612335122_be40545cfc_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
												
								result.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
								result.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								
								broadcastManager.sendBroadcast(result);
							}
						}
					}
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = getCurrentPlaylist(); 
				Playlist expandedPlaylist = null;
				if(unexpandedPlaylist != null) {
					final String originalPlaylistId = unexpandedPlaylist.id;
					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel before expansion returns with no expander created and the
					// unexpanded playlist left current.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else {					
						if(unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] typeStrings = resources.getStringArray(typesResId);
			
									// The resource arrays are combined with the metadata from the unexpanded playlist.
									expander.author = unexpandedPlaylist.author;
									expander.artwork = unexpandedPlaylist.artwork;
									expander.description = unexpandedPlaylist.description;
									expander.category = unexpandedPlaylist.category;
									// Builds the new playlist from the four resource arrays,
									// keeping the id and name of the unexpanded one.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, typeStrings).build();
								}
							}
						}
					}
					// Checked after build so a cancel arriving during expansion discards the
					// result and reports the original id.
					if((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}		
					else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told before the current playlist is replaced and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null) {
								final Intent result = new Intent();
								result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audioplayer_1612335122_be40545cfc_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
											
								result.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(result);
							}
							
							// Saving happens after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} 
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
				else {
					// No current playlist to expand, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again and turns a null current playlist into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME"));
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Dummy block to indicate that this action is available but has no effect itself.
				// The real work happens in onStartCommand, where 'CANCEL' is processed directly.
			}
		}
	}
}
