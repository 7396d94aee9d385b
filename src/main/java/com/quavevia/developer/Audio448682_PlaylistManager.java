/*
 * Background intent service that loads, expands and saves a playlist one request at a time and
 * reports each result as a local broadcast. LOAD reads a saved playlist file and can reject it by
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a private file. Every step records a status both in a field
 * and in shared preferences, so the static helpers can read it from any context. The loaded or
 * expanded playlist is kept in a static field that the static getter and setter share. A CANCEL
 * intent acts in onStartCommand, on the main thread, so it can flag work already running in
 * onHandleIntent.
 */
package com.quavevia.developer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448682_PlaylistManager extends IntentService
{
  /**
   * Set in onCreate; every result and error broadcast goes through it.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy change its state on the main thread while the
   * worker thread loads or saves with it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
   * of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value persisted under STATUS; broadcasts read the field rather than the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance; set after a successful load or expansion or
   * through setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  public Audio448682_PlaylistManager()
  {
    super("Audio448682_PlaylistManager");
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept a file of any age, whereas a LOAD intent without
   * this extra gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.quavevia.developer.Audio448682.PlaylistManager.action.LOAD", null, context, Audio448682_PlaylistManager.class);

    intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.quavevia.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file loads, is neither done nor FAILED, and passes the age
   * check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged as
   * LOADING when the file is done or FAILED. Example: with a limit of 86400000 and a file saved
   * two days earlier, age is 172800000, which exceeds the limit, so the status becomes STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
      try
      {
        // Taken before the load, so the time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if ((!this.playlistFile.isDone()) && (this.playlistFile.state != Playlist.PlaylistFile.State.FAILED))
        {
          // A savedAt later than now gives a negative age, which is also rejected whenever a limit
          // is set.
          long age = now - this.playlistFile.savedAt;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = new Playlist(this.playlistFile, this, (byte)0);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; stored strings always come from name() in
   * setStatus, which keeps valueOf able to parse them.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.quavevia.developer.Audio448682.PlaylistManager", Context.MODE_PRIVATE);

    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Actions and broadcasts use this prefix, but extras use the shorter prefix without Audio448682.
   */
  public static String getActionPrefix()
  {
    return "com.quavevia.developer.Audio448682.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips writing and falls through to ERROR_SAVING
   * with an error broadcast. On success the file name is sent in a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        Playlist.PlaylistFile file = this.playlistFile;
        file.state = Playlist.PlaylistFile.State.SAVING;
        DataOutputStream stream = null;
        try
        {
          // MODE_PRIVATE replaces any existing file of that name.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          file.write(stream);
          file.state = Playlist.PlaylistFile.State.SAVED;
        }
        catch (IOException writeException)
        {
          file.state = Playlist.PlaylistFile.State.FAILED;
          // Rethrown so the outer catch logs it and the method ends with ERROR_SAVING.
          throw writeException;
        }
        finally
        {
          if (stream != null)
          {
            // A failure in flush or close also reaches the outer catch, so SAVED is set only after
            // the file is fully closed. The file is closed even when the flush fails.
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        // Reached only when write, flush and close all succeeded.
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached for invalid arguments and for any IOException during write, flush or close.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field is updated first, and commit writes synchronously, so a getStatus call made right
   * after this returns the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.quavevia.developer.Audio448682.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure occurred; file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.quavevia.developer.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.quavevia.developer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * An unfinished load or save is marked CANCELLED unless the status is SAVING, in which case the
   * file's state is left alone; an active or queued expander is cancelled either way.
   */
  public void onDestroy()
  {
    if (this.status != PlaylistStatus.SAVING)
      if ((this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.State.LOADING) || (this.playlistFile.state == Playlist.PlaylistFile.State.SAVING)))
      {
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.State.ACTIVE) || (this.playlistExpander.state == Playlist.PlaylistExpander.State.QUEUED)))
    {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService runs this on its worker thread, handling one intent at a time in arrival order.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.quavevia.developer.Audio448682.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME");
      // Without this extra the limit is one day; createLoadIntent always sends 0.
      long maxAge = intent.getLongExtra("com.quavevia.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loaded = loadPlaylist(fileName, maxAge);
      // Any cancellation sign wins over a successful load: the playlist is then neither published
      // nor broadcast as loaded.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isDone())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The broadcast's status tells the cause, for example STALE, NOT_FOUND or ERROR_LOADING.
      if (loaded == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.quavevia.developer.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);

        return;
      }
      if (loaded != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before the broadcast, so receivers that call getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = loaded;
        loadedIntent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.quavevia.developer.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
        this.broadcaster.sendBroadcast(loadedIntent);
      }
    }
    else if ("com.quavevia.developer.Audio448682.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist expanded = null;
      // Read once so the rest of this branch works on one playlist even if the static field
      // changes meanwhile.
      Playlist source = currentPlaylist;

      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.playlistId;
      // An intent missing any of these four extras passes 0 to getStringArray, which throws
      // Resources.NotFoundException.
      int filesResId = intent.getIntExtra("com.quavevia.developer.PlaylistManager.extra.FILES_RES_ID", 0);

      int titlesResId = intent.getIntExtra("com.quavevia.developer.PlaylistManager.extra.TITLES_RES_ID", 0);

      int descriptionsResId = intent.getIntExtra("com.quavevia.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

      int trackTypesResId = intent.getIntExtra("com.quavevia.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

      String saveFileName = intent.getStringExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME");
      // A null file name passes the empty-string test; savePlaylist then rejects it with
      // ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.quavevia.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      // Checked before any resources are read, so a cancel that arrived earlier skips the whole
      // expansion.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.playlistId);
        return;
      }
      else
      {
        if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in a field so that CANCEL and onDestroy can cancel it while addEntries and
            // build run.
            this.playlistExpander = new Playlist.PlaylistExpander(source.playlistId, source.title);

            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.folder = source.folder;
              this.playlistExpander.tag = source.tag;
              this.playlistExpander.author = source.author;
              this.playlistExpander.extension = source.extension;
              // The four arrays are added together as entries, and the result inherits folder,
              // tag, author and extension from the source.
              expanded = this.playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
            }
          }
        }
      }

      // A cancel during build discards the result, even when build returned a playlist.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        // AudioService receives the source playlist, the one from before expansion.
        AudioService.playlistExpanded(source);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.quavevia.developer.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // The save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expanded, saveFileName);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.quavevia.developer.Audio448682.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist or name
      // is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.quavevia.developer.Audio448682.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or expansion
   * that onHandleIntent is still running. The CANCEL intent is still passed on to the queue, where
   * onHandleIntent ignores it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.quavevia.developer.Audio448682.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.playlistFile != null)
        {
          this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
