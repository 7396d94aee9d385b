/*
 * Holds one MediaPlayer and one Playlist. Start commands and calls from the bound screen go
 * through play, startTrack, pause and stop, while the player's prepared, completion and error
 * callbacks advance or end playback. Every state change passes through setState, which writes it
 * into the playlist and broadcasts it. A Download and Play for a list this service does not hold
 * waits in the pending fields until the playlist manager's static callbacks deliver the list to
 * instance on the main thread.
 */
package com.quavevia.developer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. It is bound by the screen, which reads its
 * state, and started with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change is told
 * through local broadcasts in the DEFAULT category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The names are sent as the STATE extra and read back with valueOf.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";

    static final String ACTION_PLAY = "com.quavevia.developer.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.quavevia.developer.audio.action.PAUSE";
    static final String ACTION_STOP = "com.quavevia.developer.audio.action.STOP";
    static final String ACTION_PREV = "com.quavevia.developer.audio.action.PREV";
    static final String ACTION_NEXT = "com.quavevia.developer.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.quavevia.developer.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quavevia.developer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.quavevia.developer.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.quavevia.developer.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.quavevia.developer.broadcast.ERROR";

    static final String EXTRA_STATE = "com.quavevia.developer.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.quavevia.developer.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.quavevia.developer.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.quavevia.developer.extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYER_TYPE = "com.quavevia.developer.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "com.quavevia.developer.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.quavevia.developer.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.quavevia.developer.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.quavevia.developer.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running instance, for the playlist manager's static calls. Set in onCreate() and
     * cleared in onDestroy(); read and written on the main thread only.
     */
    private static AudioService instance;

    /**
     * Where a track resumes when it is prepared again; used only while auto-resume is on.
     */
    public int resumePosition;

    /**
     * Set by pause() and setAutoResume(); onPrepared seeks to resumePosition only while this is
     * on, then clears both.
     */
    private boolean autoResume;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; duration, position and seeking depend on it.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The track last passed to startTrack; it is kept after stop, so play() and startTrack can
     * still recognise the same track.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * A value taken from the PLAY intent and echoed in every state broadcast; a PLAY without it
     * keeps the last value.
     */
    private int playerType;
    /**
     * Fallback for getRepeatMode when there is no playlist or the playlist's mode is null.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * A Download and Play request waiting for its playlist: the list's id, the track index and
     * the track's title, or a null id when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * -1 plays the list's current track, as play() does.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    /**
     * Called by the playlist manager, on its worker thread, when it has read a playlist file.
     */
    static void playlistLoaded(Playlist loaded)
    {
        postReloaded(loaded);
    }

    /**
     * Called by the playlist manager, on its worker thread, when it has expanded a playlist.
     */
    static void playlistExpanded(Playlist expanded)
    {
        postReloaded(expanded);
    }

    /**
     * The callers run on a worker thread, so the reload is posted to the main looper, where
     * instance and the player are touched; a null list is dropped.
     */
    private static void postReloaded(final Playlist reloaded)
    {
        if (reloaded == null)
        {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // instance is read when the post runs, not when it is made, so a service destroyed
                // in between is skipped.
                AudioService service = instance;
                if (service != null)
                {
                    service.onPlaylistReloaded(reloaded);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // The last service created wins; onDestroy clears the field only while it still points to
        // this instance.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
        {
            // A null intent carries no action, so nothing happens.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id of the list already held, plays directly.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.playlistId)))
            {
                // Download and Play for a list this service does not hold: the manager reloads
                // it, and the track plays when the list arrives through playlistLoaded().
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else
            {
                // A direct PLAY cancels any waiting Download and Play, so a later reload cannot
                // replace this choice.
                this.pendingPlaylistId = null;
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            // STOP also drops a waiting Download and Play.
            this.pendingPlaylistId = null;
            stop();
        }
        else if (ACTION_PREV.equals(action))
        {
            // movePrevious reports whether the cursor moved; when it did not, nothing is started
            // or broadcast.
            if (this.playlist != null && this.playlist.movePrevious())
            {
                startMovedTrack();
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (this.playlist != null && this.playlist.moveNext(Playlist.MoveReason.MANUAL))
            {
                startMovedTrack();
            }
        }
        // START only brings the service up for the screen's binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The state is set here without a broadcast because the service is going away; the
        // playlist still learns it.
        releasePlayer();
        this.state = PlaybackState.Stopped;
        if (this.playlist != null)
        {
            this.playlist.playerState = this.state;
        }
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index. A negative index plays the list's current track, or
     * the first one. The paused current track resumes where it stopped; the current track that
     * is already playing or preparing goes on undisturbed.
     */
    private void play(int index)
    {
        if (this.playlist == null || this.playlist.size() == 0)
        {
            return;
        }
        if (index < 0)
        {
            // A list with no current track (index -1) plays item 0.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        // The same track means the player exists, the cursor is already on index, and the item
        // names the same source as the one last started.
        boolean sameTrack = (this.player != null && this.playlist.getCurrentIndex() == index
                && AudioItem.isSame(item, this.currentItem));
        // Only a prepared player can resume with start(); a paused player that is not prepared is
        // set up again below.
        if (sameTrack && this.state == PlaybackState.Paused && this.prepared)
        {
            this.player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (sameTrack && (this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing))
        {
            return;
        }
        // The cursor moves before startTrack, so the playlist's current item and the started track
        // agree.
        this.playlist.setCurrentIndex(index);
        startTrack(item);
    }

    /**
     * After PREV or NEXT moved the cursor: a stopped service starts nothing and only tells the
     * screen, which redraws its rows; playing or paused, the new current track starts.
     */
    private void startMovedTrack()
    {
        if (isStopped())
        {
            setState(PlaybackState.Stopped);
        }
        else
        {
            startTrack(this.playlist.getCurrentItem());
        }
    }

    /**
     * Releases any player and prepares item asynchronously; onPrepared() starts it. A source that
     * cannot be set ends in an ERROR broadcast and the Stopped state.
     */
    private void startTrack(AudioItem item)
    {
        // Releasing first makes callbacks from the old player be ignored, since every callback
        // compares its player with this.player.
        releasePlayer();
        if (item == null)
        {
            setState(PlaybackState.Stopped);
            return;
        }
        if (!AudioItem.isSame(item, this.currentItem))
        {
            // Only the track it was paused on resumes at resumePosition.
            this.resumePosition = 0;
            this.autoResume = false;
        }
        this.currentItem = item;
        // A track without a title shows its uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // The track change is sent before preparing, so screens update at once even when preparing
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        MediaPlayer mp = new MediaPlayer();
        this.player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = (this.playlist != null) ? this.playlist.folder : null;
                // A bundled track is found in the assets as folder/uri, or as uri alone when the
                // list has no folder; folder "music" and uri "a.mp3" give "music/a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                // openFd throws IOException for an asset stored compressed, and that ends in
                // fail().
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The descriptor can be closed as soon as setDataSource returns, because the
                    // player keeps its own reference.
                    afd.close();
                }
            }
            else
            {
                mp.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so it always comes before the Playing
            // that onPrepared sends.
            setState(PlaybackState.Preparing);
            mp.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // IllegalStateException, IllegalArgumentException and SecurityException from
            // setDataSource are runtime exceptions, so they are caught here together with
            // IOException.
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail();
        }
    }

    private void pause()
    {
        // Only a playing track pauses; while preparing, pause does nothing and the track still
        // starts once prepared.
        if (this.state == PlaybackState.Playing && this.player != null)
        {
            this.player.pause();
            // The position is saved so that preparing this track again resumes here.
            this.resumePosition = this.player.getCurrentPosition();
            this.autoResume = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        this.resumePosition = 0;
        this.autoResume = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; while the screen stays bound, the service keeps
        // running.
        stopSelf();
    }

    private void fail()
    {
        releasePlayer();
        // The error follows the state: a screen blanks the title on Stopped, then shows the error.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message names nowPlayingText, which startTrack set to the failing track's title
        // before preparing.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, this.nowPlayingText));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
        // prepared is cleared even when there was no player, so the getters report -1 after any
        // release.
        this.prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a player that startTrack has since replaced are ignored.
        if (mp != this.player)
        {
            return;
        }
        this.prepared = true;
        // A remote track is never seeked when prepared; a bundled file paused at 30000 ms restarts
        // at 30000 ms.
        if (this.autoResume && this.resumePosition > 0 && !isStreaming())
        {
            mp.seekTo(this.resumePosition);
        }
        // Cleared in every case, so the next track starts at 0.
        this.resumePosition = 0;
        this.autoResume = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist chooses the next track by its repeat and shuffle modes; at the end of a list
     * that does not repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != this.player)
        {
            return;
        }
        if (this.playlist != null && this.playlist.moveNext(Playlist.MoveReason.TRACK_END))
        {
            startTrack(this.playlist.getCurrentItem());
        }
        else
        {
            // stop() also calls stopSelf, so the started service ends when the list runs out.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == this.player)
        {
            Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
            fail();
        }
        // Handled, so no completion follows.
        return true;
    }

    /**
     * Sends the manager's load intent for a list this service does not hold and remembers the
     * track to play once the list arrives.
     */
    private void requestPlaylist(String playlistId, int index, String title, PendingIntent loadIntent)
    {
        // The request is recorded even without a load intent, so a list loaded by other means
        // still starts the waiting track.
        this.pendingPlaylistId = playlistId;
        this.pendingIndex = index;
        this.pendingTitle = title;
        if (loadIntent == null)
        {
            return;
        }
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            Log.w(TAG, "Playlist load intent cancelled", e);
            // With the intent cancelled no load will come, so nothing is left waiting.
            this.pendingPlaylistId = null;
        }
    }

    /**
     * A reloaded list that a Download and Play waits for becomes this service's list and plays
     * the waiting track. Otherwise a reloaded copy of the list being played replaces it, keeping
     * the current track.
     */
    private void onPlaylistReloaded(Playlist reloaded)
    {
        // Matched by id only; a list with this id that was loaded for another reason also ends the
        // wait.
        if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(reloaded.playlistId))
        {
            int index = this.pendingIndex;
            String title = this.pendingTitle;
            this.pendingPlaylistId = null;
            AudioItem item = reloaded.getItem(index);
            // The list may have changed since the download began: the title finds the track.
            if (title != null && (item == null || !title.equals(item.title)))
            {
                // The first track with exactly that title is taken; when none has it, the original
                // index stands.
                for (int i = 0; i < reloaded.size(); i++)
                {
                    if (title.equals(reloaded.getItem(i).title))
                    {
                        index = i;
                        break;
                    }
                }
            }
            setPlaylist(reloaded);
            // Clearing the resume state makes the waiting track start from its beginning.
            this.resumePosition = 0;
            this.autoResume = false;
            play(index);
            return;
        }
        // Ignored when nothing is held, when the same object comes back, when Playlist.isSame says
        // it is another list, or when the new copy is empty.
        if (this.playlist == null || this.playlist == reloaded || !this.playlist.isSame(reloaded) || reloaded.size() == 0)
        {
            return;
        }
        AudioItem current = getCurrentItem();
        if (current != null)
        {
            // The cursor follows the current track to its new position; when the track is gone,
            // the copy keeps its own cursor.
            for (int i = 0; i < reloaded.size(); i++)
            {
                if (AudioItem.isSame(current, reloaded.getItem(i)))
                {
                    reloaded.setCurrentIndex(i);
                    break;
                }
            }
        }
        // The player is not restarted, so the track plays on from the old list's item.
        setPlaylist(reloaded);
    }

    private void setState(PlaybackState newState)
    {
        this.state = newState;
        if (this.playlist != null)
        {
            // The playlist mirrors the player's state, so code holding only the playlist can read
            // it.
            this.playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        this.nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // The intent carries the DEFAULT category, so a receiver's filter must list that category
        // to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    public PlaybackState getState()
    {
        return this.state;
    }

    public Playlist getPlaylist()
    {
        return this.playlist;
    }

    /**
     * The list takes over the player's state. The track being played keeps playing until the next
     * PLAY.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        this.playlist = newPlaylist;
        if (newPlaylist != null)
        {
            // The new list takes over the service's state, and the service takes over the list's
            // repeat mode, not the other way round.
            newPlaylist.playerState = this.state;
            this.repeatMode = newPlaylist.repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText()
    {
        return this.nowPlayingText;
    }

    public boolean isPrepared()
    {
        return this.prepared;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int getDuration()
    {
        return (this.prepared && this.player != null) ? this.player.getDuration() : -1;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition()
    {
        return (this.prepared && this.player != null) ? this.player.getCurrentPosition() : -1;
    }

    public boolean isPlaying()
    {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from a URL rather than from the app.
     */
    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote();
    }

    /**
     * Seeks the prepared track and tells the new position. Before the track is prepared, the
     * position is kept for when it starts.
     */
    public void seekTo(int position)
    {
        if (this.prepared && this.player != null)
        {
            this.player.seekTo(position);
            // Seeking while paused also moves resumePosition, so preparing the track again resumes
            // at the seek target.
            if (this.state == PlaybackState.Paused)
            {
                this.resumePosition = position;
            }
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
        else
        {
            // Kept for onPrepared, which uses it only while autoResume is on.
            this.resumePosition = position;
        }
    }

    /**
     * The track last handed to the player, else the playlist's current track.
     */
    public AudioItem getCurrentItem()
    {
        if (this.currentItem != null)
        {
            return this.currentItem;
        }
        return (this.playlist != null) ? this.playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The list's mode wins; the field is used only when there is no list or the list has no
        // mode.
        return (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : this.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (this.playlist != null && this.playlist.shuffleMode != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored in both places; a later setPlaylist overwrites the field with the new list's
        // mode.
        this.repeatMode = mode;
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
