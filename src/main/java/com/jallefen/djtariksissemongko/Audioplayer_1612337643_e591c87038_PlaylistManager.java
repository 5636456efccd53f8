/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile field and in a private SharedPreferences file, so other components can poll progress
 * through readStatus and the isLoading, isExpanding and isSaving helpers. The loaded or expanded
 * playlist is kept in a static field shared across the process: expand reads it as its source and
 * save writes it out. A cancel intent is acted on in onStartCommand on the main thread, flagging
 * the running loader or expander, and onHandleIntent checks those flags once the work returns.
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

public class Audioplayer_1612337643_e591c87038_PlaylistManager extends IntentService {
    /**
     * Actions select the branch taken in onHandleIntent; only ACTION_LOAD has an intent factory in
     * this class.
     */
    private static final String ACTION_SAVE = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.jallefen.djtariksissemongko.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.jallefen.djtariksissemongko.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jallefen.djtariksissemongko.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.jallefen.djtariksissemongko.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jallefen.djtariksissemongko.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jallefen.djtariksissemongko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jallefen.djtariksissemongko.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jallefen.djtariksissemongko.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallefen.djtariksissemongko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All results go out through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of the SharedPreferences file that setStatus writes under PREF_STATUS; getNamePrefix
     * returns it with a trailing dot.
     */
    private static final String SHARED_PREF_PLAYLIST_MANAGER = "com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance as long as the process lives, and the static
     * getter and setter reach it without a service instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so any later load or expand handled by the same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public static String getNamePrefix() {
        return SHARED_PREF_PLAYLIST_MANAGER + ".";
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            String strStatusValue = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(strStatusValue);
        }
        return statusValue;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1612337643_e591c87038_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String strFilename) {
        Intent intent = new Intent(Audioplayer_1612337643_e591c87038_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1612337643_e591c87038_PlaylistManager.class);
        intent.putExtra(Audioplayer_1612337643_e591c87038_PlaylistManager.EXTRA_FILENAME, strFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1612337643_e591c87038_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audioplayer_1612337643_e591c87038_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent is handled, because every broadcast sent from the
        // worker thread goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left running;
        // otherwise a running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && expander.isRunning()) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the current request; it is still passed to super and
        // queued, where onHandleIntent does nothing with it.
        if (intent != null && Audioplayer_1612337643_e591c87038_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1612337643_e591c87038_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String strFilename = intent.getStringExtra(Audioplayer_1612337643_e591c87038_PlaylistManager.EXTRA_FILENAME);
                // Defaults to 86400000 ms, i.e. 24 hours, only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (strFilename != null && !"".equals(strFilename)) {
                    Playlist newPlaylist = loadPlaylist(strFilename, maxAge);
                    // Checked after loadPlaylist returns because the loader or expander may have
                    // been flagged from the main thread meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            Audioplayer_1612337643_e591c87038_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);
                }
            } else if (Audioplayer_1612337643_e591c87038_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in memory from an earlier load or expand;
                // without one it fails with ERROR_EXPANDING and no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist srcPlaylist = Audioplayer_1612337643_e591c87038_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    // Each resource id defaults to 0 when absent; 0 is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int intFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int intTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int intDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int intTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns the save off; a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(strFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the request as cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }

                    if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while tracks are added; it copies the source's id, name, title,
                            // artwork, description and category.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null) {
                                final String[] arrFiles = resources.getStringArray(intFiles);
                                final String[] arrTitles = resources.getStringArray(intTitles);
                                final String[] arrDescriptions = resources.getStringArray(intDescriptions);
                                final String[] arrTrackTypes = resources.getStringArray(intTrackTypes);
                                expander.title = srcPlaylist.title;
                                expander.artwork = srcPlaylist.artwork;
                                expander.description = srcPlaylist.description;
                                expander.category = srcPlaylist.category;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; build returns the new playlist.
                                newPlaylist = expander.addTracks(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                            }
                        }
                    }
                    // A cancel may land during addTracks or build, so the flag is checked again
                    // before any result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the built playlist, not the source one.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1612337643_e591c87038_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, strFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1612337643_e591c87038_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently held; if none is held, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1612337643_e591c87038_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1612337643_e591c87038_PlaylistManager.EXTRA_FILENAME));
            } else if (Audioplayer_1612337643_e591c87038_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only after a successful read; every other outcome returns null and leaves
     * the reason in status. The clock is read before open, so time spent opening counts toward the
     * age. Example: maxAge 86400000 and a file written 25 hours ago gives age 90000000 > maxAge,
     * so the result is STALE; a timestamp in the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String strFilename, final long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, strFilename);
                // If the loader was cancelled but did not fail, neither branch runs and status
                // stays LOADING; the caller then sees the cancel flags.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only after a successful read, before the caller
                    // broadcasts.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs; that is
     * acceptable here because this runs on the worker thread.
     */
    private void saveStatus(String strKey, PlaylistStatus statusValue) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                String strStatusValue = statusValue.name();
                sharedPrefEditor.putString(strKey, strStatusValue);
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, used by onDestroy and the broadcasts, in step with the stored
     * one read by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void savePlaylist(Playlist newPlaylist, String strFilename) {
        if (newPlaylist == null || strFilename == null || "".equals(strFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with this writing loader lets onDestroy's SAVING check
            // leave it running until the write ends.
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) return;
            try {
                loader.write(this, strFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(strFilename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(strFilename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String strFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String strFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (strFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
