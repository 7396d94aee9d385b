package com.quavevia.developer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for one audio playlist; it serves as click listener for the control bar buttons and as
 * item-click and context-menu listener for the PlaylistAdapter rows, so all three paths land in
 * this class.
 */
public class Audio448682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event"; callers fetch it next to
     * getActivityTitleForAnalytics() when a track is started or the playlist is refreshed.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable() asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Light swatch colour from onToolbarSwatchReady(), used as the background of the music
     * controls layout; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position, so both check it for null.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text the info dialog shows; they are written by
     * showTrackInfo() or the metadata listener and are saved and restored with instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
     * reset it, and onCreate uses the restored value to choose a zero max age when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched: set from the context menu, read by onPrepareDialog(3),
     * cleared when a result is shown, and parcelled into saved state so a fetch can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any; the progress dialog's cancel handler and onDestroy cancel
     * it, and a finished result clears it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info request failed, so isNewHtml() can refuse to ask
     * again; volatile makes a write from any thread visible to the main thread, and it is kept
     * across recreation in saved state.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's description; captured in onSaveInstanceState,
     * reset to 0 for each new result, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text handed to setTrackTitle(), kept even when the title view is missing; several
     * branches compare it with the no_track string to decide whether to overwrite or blank the
     * title.
     */
    private String statusText;

    /**
     * Local broadcast manager used for all three receivers; the receiver fields are non-null only
     * between registration in onStart() and removal in onStop().
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Playlist this screen shows; the receivers and onServiceConnected may replace it, and after a
     * match it can be the very object the service holds, so index changes made here also move the
     * service's list.
     */
    private Playlist playlist;
    /**
     * Service instance taken from the binder on connection; onServiceDisconnected keeps the
     * reference and only onDestroy clears it, so most users check it for null.
     */
    private AudioService audioService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection when the cache service connects; menu actions use it directly when
     * present and fall back to intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader pendingCacheLoad;
    /**
     * True when the playlist is built through the playlist manager rather than inline from
     * resources; it controls saving in onStop, reloading in onRestart, and is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present; consumed by
     * onServiceConnected or refreshTrackList, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * The track list view and its layout manager, set up in onCreate; many methods call
     * trackList.getAdapter() without a null check and so need onCreate to have found
     * R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorDefaults.resolve(), and share texts
     * use its label when no track text is available.
     */
    int defaultColor = -1;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm; -1 means nothing pending.
     * pendingPermPosition holds the playlist position.
     */
    private int pendingPermRequest = -1;
    private int pendingPermPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Refresh menu entry whose action view becomes a progress spinner; null before the menu is
     * built or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu replays it, and it
     * survives recreation through saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists and kept in
     * saved state.
     */
    private boolean needRefresh;

    /**
     * One Toast reused by showToast() so each new message updates the same toast.
     */
    private Toast toast = null;

    /**
     * Both start as the same ARGB white with alpha 0xdf; applyAccentColor() replaces them with
     * theme or swatch colours, and the shuffle and repeat indicators switch between them by mode.
     */
    private int colorActive = 0xdfffffff;
    private int colorInactive = 0xdfffffff;

    /**
     * Views cached on first lookup; onStop clears titleView and seekBar so they are looked up
     * again against the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Pause indicator: each run of this task flips the current-time label between visible and
     * invisible; startBlink() posts it and stopBlink() removes it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The view takes the old flag before it is flipped: with blinkVisible false the
                // first run hides the label and sets the flag to true, so the next run shows it
                // again.
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu; ringtone, notification and alarm entries start
     * disabled and share starts enabled, and onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted here by
     * the info listeners run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; once the service
     * and playlist are both ready it wins over autoPlayPending and is then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; on connect it reconciles the activity's playlist with the
     * service's and handles any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service; the cast only
            // holds for binders of that type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Must run after audioService is set, because updatePlaybackUi enables the seek bar
            // and reads the position only when a service is present.
            updatePlaybackUi();

            // Restores the blinking time label when the service is paused on this screen's
            // playlist, since the Paused broadcast may have been sent while no receiver was
            // registered.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist adopts this screen's list from the start,
                // with resume position 0 and auto-resume off.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service already plays an equivalent list, the activity switches to
                    // the service's object so both share one current index and player state, and
                    // the adapter is pointed at it; a different list is left alone and the UI
                    // keeps treating this playlist as not playing.
                    if (playlist.isSame(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Needs a playlist as well as a service; without one the flags stay set and
                // refreshTrackList() handles them after the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed after connection because getShuffleMode and getRepeatMode may read the
            // service's modes when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it makes "audio_cache.dat" the service's
     * current cache file and then asks for the activity's own cache file to be merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheSvc = audioCacheService;
            String fileName = "audio_cache.dat";

            // Three cases: the service has a map for another named file, which is registered and
            // saved before switching; it has a map but no file name, switched with true; or it has
            // no map yet, switched with false.
            if (fileName != null && fileName.length() > 0)
            {
                if (cacheSvc.cacheMap != null)
                {
                    if (!fileName.equals(cacheSvc.currentFileName))
                    {
                        if (cacheSvc.currentFileName != null && cacheSvc.currentFileName.length() > 0)
                        {
                            AudioCacheService.registerCacheMap(cacheSvc.currentFileName, cacheSvc.cacheMap);
                            cacheSvc.saveCache(cacheSvc.currentFileName);
                            cacheSvc.setCurrentFile(fileName, false);
                        }
                        else
                        {
                            cacheSvc.setCurrentFile(fileName, true);
                        }
                    }
                }
                else
                {
                    cacheSvc.setCurrentFile(fileName, false);
                }
            }

            // Second step: unless the service reports this file as not found or already uses it,
            // AudioCacheLoader is started with MERGE_AND_DELETE set for "Audio448682_cache.dat".
            fileName = "Audio448682_cache.dat";

            cacheSvc = audioCacheService;
            if (fileName != null && fileName.length() > 0 && !AudioCacheService.isNotFound(cacheSvc, fileName))
            {
                if (!fileName.equals(cacheSvc.currentFileName))
                {
                    Intent intent = new Intent(cacheSvc, AudioCacheLoader.class);
                    intent.putExtra("com.quavevia.developer.extra.FILENAME", fileName);
                    intent.putExtra("com.quavevia.developer.extra.MERGE_AND_DELETE", true);
                    cacheSvc.startService(intent);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Also drops any queued cache load, since it cannot run without the service.
            pendingCacheLoad = null;
        }
    };

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. position is the playlist
     * position chosen in the context menu and is passed on as the track index. Both are stored
     * first, because the permission result and the rationale dialog arrive later and read them
     * back.
     */
    private void ensureStoragePermission(int requestCode, int position)
    {
        pendingPermRequest = requestCode;
        pendingPermPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has refused before, the explanation dialog comes first; OK sends the
            // system request and the other button or a cancel clears the pending pair so nothing
            // runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code from the field, which still holds the
                                // value stored at the start of ensureStoragePermission().
                                ActivityCompat.requestPermissions(Audio448682.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                        }
                    }
                };

                showConfirmDialog(msg, clickListener, listener);
            }
            else
            {
                // The grant or denial arrives in onRequestPermissionsResult() under the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held, so the service starts at once; request codes other than 1
            // to 3 start nothing, and the pending pair is cleared in every case.
            switch (requestCode)
            {
                case 1:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio448682_playlist.json" and passes
     * maxAgeMillis through; onCreate passes one day (24 × 60 × 60 × 1000 = 86,400,000 ms) or 0,
     * and onRestart passes one day. Replies come back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.quavevia.developer.Audio448682.PlaylistManager.action.LOAD", null, this, Audio448682_PlaylistManager.class);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", "Audio448682_playlist.json");
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a track from basic item data and optional stream info; the task
     * and pending item are cleared at once, and the dialog work is posted to the handler because
     * listeners may call this off the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismisses and discards the progress dialog so that a later showDialog(3)
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3); // getting track info

                    String sc = "";
                    // The != test is by reference, so only the very instance returned by empty()
                    // counts as no info; any other object is used for the title and status text.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        // With a song title, the item title, two line separators and the song
                        // title are joined; for item title "Radio X" and song "Tune" the dialog
                        // title shows "Radio X", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block of five lines: online or offline by a
                        // non-zero status, current and unique listeners, peak, maximum and
                        // bitrate, each from a string resource and joined by the line separator.
                        sc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = sc;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    Audio448682.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and calls
                    // onPrepareDialog on each show, which fills the views from the fields set
                    // above.
                    showDialog(2); // showing track info

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the service's playback broadcasts; every broadcast is ignored while the service
     * holds a different playlist, so another screen's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.quavevia.developer.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.quavevia.developer.extra.STATE");
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState)
                {
                    // Preparing shows the new title, the pause button and a zero position so the
                    // bar does not show the old track's progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // A full refresh sets the seek bar maximum from the new duration and
                        // starts the one-second position poll.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Play button shown and the time starts blinking to mark the paused state.
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so a Stopped broadcast arriving later
                        // must look it up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are repainted after any state change so the list matches the new playback
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quavevia.developer.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same value sets the bar and, formatted by TimeFormatter, the
                    // current-time label; with no seek bar the broadcast is dropped.
                    int pos = intent.getIntExtra("com.quavevia.developer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.quavevia.developer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.quavevia.developer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked when the
                // service is stopped and the title is not already no_track, matching the Stopped
                // handling above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.quavevia.developer.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quavevia.developer.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String err = intent.getStringExtra("com.quavevia.developer.extra.ERROR_MESSAGE");
                if (err != null)
                {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavevia.developer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.quavevia.developer.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's replies; LOADED and EXPANDED replace the playlist,
     * NOT_LOADED falls back to expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service follows the new list only
                // if it has none or was playing the old one.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                // Modes are read before the swap and written onto the new object so a loaded
                // playlist keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio448682.this.playlist = newPlaylist;
                    Audio448682.this.playlist.repeatMode = repeatMode;
                    Audio448682.this.playlist.shuffleMode = shuffleMode;

                    // Gives the service the new object while trying to keep its current track.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // Same pause restoration as on service connection, needed because the playing
                    // state is judged against the new object.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from resources through the
                // manager, which replies with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded list, without a save since expandPlaylist asked the
                // manager to save after expanding, and without a UI refresh; the spinner is hidden
                // even when no playlist came back.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio448682.this.playlist = newPlaylist;
                    Audio448682.this.playlist.repeatMode = repeatMode;
                    Audio448682.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws for an unknown status name; only an expansion error changes the
                // UI, by stopping the spinner.
                String statusStr = intent.getStringExtra("com.quavevia.developer.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for the current playlist with files on storage
     * and with the service's playback state; it returns true when any entry changed so the list is
     * repainted. It reads everything through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio448682 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean result = false;

            Playlist p = activity.playlist;

            if (p != null && activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount also counts as mounted here, since files only need to be
                // found.
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // When the service plays a different list, an empty item stands in for its
                    // current track so no row matches it.
                    boolean isSameAsService = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem svcItem;
                    if (isSameAsService)
                    {
                        svcItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        svcItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // Checks isCancelled() on each step so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean sameAsService = false;
                            // Item and service track match when their normalised URIs are equal
                            // ignoring case; a null URI on either side means no match.
                            if (svcItem != null && item.uri != null && svcItem.uri != null)
                            {
                                sameAsService = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(svcItem.uri));
                            }
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(key);

                                // A kept entry whose file is gone, or whose storage is not
                                // mounted, loses its keep flag.
                                if (ci.stored)
                                {
                                    if (!mounted || (activity.audioCacheService == null || ci.fileName == null || ci.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.audioCacheService.setItemKeep(key, false);
                                        result = true;
                                    }
                                }
                                else if (ci.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    if (!mounted || (activity.audioCacheService == null || ci.fileName == null || ci.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.ItemStatus.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemKeep(key, true);
                                    }
                                    result = true;
                                }

                                // status is taken from ci as fetched before the updates above, so
                                // a reset made in this pass does not affect the checks below.
                                CacheItem.ItemStatus status = ci.status;
                                // Queued entries are queued again only when the network is up and
                                // the item is downloadable and not a live stream.
                                if (status == CacheItem.ItemStatus.QUEUED && networkAvailable)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!isSameAsService || !sameAsService))
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.ItemStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; a stopped service leaves the entry as it is.
                            if (isSameAsService && sameAsService)
                            {
                                CacheItem.ItemStatus playStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playStatus = CacheItem.ItemStatus.STREAMING;
                                    }
                                    else
                                    {
                                        playStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    playStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(key, playStatus);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(key);

                                if (ci.stored)
                                {
                                    if (!mounted || (activity.audioCacheService == null || ci.fileName == null || ci.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.audioCacheService.setItemKeep(key, false);
                                        result = true;
                                    }
                                }
                                else if (ci.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    result = true;
                                    if (!mounted || (activity.audioCacheService == null || ci.fileName == null || ci.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.ItemStatus.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemKeep(key, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Repaints only if the task was not cancelled, something changed and the list still
            // exists.
            Boolean b = (Boolean) o;
            if (!isCancelled() && b && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one whose info request failed.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; the toast is created on first use and then reused with
        // new text.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * color -1 means take the toolbar theme's text colour; when the theme attribute is missing
     * colorActive keeps its previous value. colorInactive comes from the theme's secondary text
     * colour, with colorActive as the fallback passed in.
     */
    private void applyAccentColor(int color)
    {
        if (color == -1)
        {
            int toolbarThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getAttributes(this, toolbarThemeId));
                colorActive = color;
            }
        }
        else
        {
            colorActive = color;
        }

        // Without a toolbar theme the inactive colour stays equal to the active one.
        colorInactive = colorActive;
        int toolbarThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            colorInactive = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getAttributes(this, toolbarThemeId), colorActive);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(colorActive);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(colorActive);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint by mode.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
        {
            txt.setTextColor(colorActive);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; everything is
     * enabled only when the service holds this screen's playlist, otherwise the bar is reset to an
     * idle state.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's maximum is the duration, so progress and maximum are in the same
                    // units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unknown, shows no_track, or titleView
                    // was cleared, which playTrack does on purpose to force a fresh title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 is shown as 0 and "0:00"; a duration of -1 likewise shows
                    // "0:00".
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second position poll; progressUpdater keeps reposting
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the time
                // label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar barView, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar, zeroed times, no_track title, no blinking, and
                // repainted rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run copies the service position to the bar and label and reposts itself one second
     * later while the service plays; it stops when the service or seek bar is null or playback
     * ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    // For -1 the bar gets -1, which ProgressBar clamps to its minimum, and the
                    // label shows "0:00".
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The gate used throughout: true only when a service is bound and its playlist counts as the
     * same as this screen's by Playlist.isSame().
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Publishes an empty automatic playlist with this screen's path and modes as the manager's
     * current list, then asks the manager to fill it from the four string-array resources and save
     * it; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quavevia.developer.Audio448682.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio448682_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio448682/playlist_874805_634419_448682";
        expander.kind = Playlist.Kind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist newList = expander.build();
        // Set before the service starts, so the manager finds this builder output as its current
        // playlist.
        Audio448682_PlaylistManager.setCurrentPlaylist(newList);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448682_track_files);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448682_track_titles);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio448682_track_descriptions);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio448682_track_types);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", "Audio448682_playlist.json");
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or after the menu is built if it does not exist yet.
        showRefreshItem();
    }

    /**
     * Puts the playlist into the list, restores the saved scroll row, and runs any pending
     * auto-play once a service is present.
     */
    void refreshTrackList()
    {
        if (trackList == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row saved by savePlaybackState() under "listIndex" in the activity's own
            // preferences; 0 when nothing was saved.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            // Auto-play only starts when it would not interrupt: the service is stopped, or paused
            // on another list. Paused on this same list means no new play, but both flags are
            // still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes; any component opening the same name
     * reads the same values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.quavevia.developer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws on a stored name that is not a
     * RepeatMode. The playlist, then the service, are asked only when no preferences are
     * available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track, found by its old
     * index or by a search in the new list; the player state is copied over. If the service holds
     * an unrelated list, nothing is changed.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.sync();
                Playlist current = playlist;
                boolean same = true;
                // The comparison is between the activity's current playlist field and the
                // service's list, field by field; instanceof also rejects a null current playlist.
                if (current != svcPlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.areEqual(svcPlaylist.title, current.title) || !ObjectUtils.areEqual(svcPlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.areEqual(svcPlaylist.source, current.source) || !ObjectUtils.areEqual(svcPlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(svcPlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.areEqual(svcPlaylist.category, current.category)
                                || !ObjectUtils.areEqual(svcPlaylist.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(svcPlaylist.updated, current.updated)
                                || !ObjectUtils.areEqual(svcPlaylist.items, current.items) || !ObjectUtils.areEqual(svcPlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // Leaves the service untouched when it plays a list unrelated to the new one.
                    if (!svcPlaylist.isSame(newPlaylist))
                    {
                        return;
                    }
                    // If the service list's index still points at the service's current item it is
                    // kept: index 3 with a matching item sets index 3 on the new list; otherwise
                    // the item is searched for by equality and then by URI.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            // Find the service's current track in the new playlist, first as the same item, then by URI.
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, which savePlaybackState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * position is a playlist index. Checks run in order: writable external storage, a playlist, a
     * valid index, not a live stream, and phone support for the ringtone type. The first failure
     * shows a long toast and returns.
     */
    private void startRingtoneService(int position, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();

        // Requires a read-write mount, unlike the cache check, which accepts read-only too.
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs a phone. Notification and alarm sounds are allowed on devices
        // without one.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist's folder and the RingtoneManager type, and
        // reports back with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.quavevia.developer.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.quavevia.developer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.quavevia.developer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        final int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds a row's context menu: each entry's group id names the action and its item id is the
     * row position, which onContextItemSelected reads back. An invalid position adds nothing; a
     * null item gets a generic header and no info entry.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
        {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone, since startRingtoneService would
        // refuse a ringtone on a device without one.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Saves the first fully visible row, using 0 when none is, plus the playlist's player state
     * and current index, in the activity's private preferences; commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The running flag keeps a second call from posting the task twice; the first toggle happens
     * one interval after the call.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * With no time view looked up yet nothing is removed and the running flag keeps its value;
     * otherwise the label is left visible.
     */
    void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Moves the playlist to position and asks the service to play that index, binding first if
     * needed; the item is taken from the adapter's playlist, and without an item or a service
     * nothing is sent.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null)
        {
            // The service takes this screen's list before the play intent, so TRACK_INDEX refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quavevia.developer.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next updatePlaybackUi rewrites the title for the new track and looks
            // the view up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing when the layout lacks it.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String arg = getActivityTitleForAnalytics();
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is shown only when playing and the service plays this list; exactly one of the two
        // buttons is visible afterwards.
        boolean showPause = (isPlaying && isPlaylistPlaying());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a menu the refresh entry becomes a spinner at once; otherwise progressPending asks
     * onCreateOptionsMenu to do it later.
     */
    void showRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * One click listener serves both buttons and tells them apart by which; back or outside touch
     * goes to cancelListener, so callers must reset their state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE only recolours the button and keeps whatever image it has; all other modes
            // restore the shuffle image with the inactive tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and the service's list, updates the icon,
     * stores it under "PLAYLIST_MODE" and shows msg if it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                Playlist activityPlaylist = playlist;
                // The service copies the activity's order when it fits: an activity order of 5
                // entries with 5 service items is copied; 6 service items, or no activity order,
                // makes the service shuffle on its own.
                if (activityPlaylist == null || activityPlaylist.shuffleOrder == null ||
                        (svcPlaylist.items != null && svcPlaylist.items.size() != 0 && activityPlaylist.shuffleOrder.size() != svcPlaylist.items.size()))
                {
                    svcPlaylist.shuffle();
                }
                else
                {
                    svcPlaylist.shuffleOrder = new ArrayList<>(activityPlaylist.shuffleOrder);
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image; ONE_TRACK and ALL_TRACKS take the active tint and OFF
     * the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores it under
     * "REPEAT_MODE" and shows msg if not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Write-settings access is a runtime grant only from API 23; older versions are treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the request and row, then explains the need; OK opens the system page for this
     * package with request code 50, which onActivityResult continues, while the other button or a
     * cancel clears the pair.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingPermRequest = requestCode;
        pendingPermPosition = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermPosition = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets the write-settings page of package com.quavevia.developer.
                        intent.setData(Uri.parse("package:com.quavevia.developer"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                        return;
                }
            }
        };

        showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * Stores the text in statusText first so it is saved and compared even when the title view is
     * missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Activity title used as the analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio448682_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Result of the write-settings page: if access is now granted and a request is pending, the
     * flow moves on to the storage permission step; otherwise the pair is cleared. The pair is not
     * in saved state, so after recreation it is back at -1 and nothing follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermRequest != -1 && pendingPermPosition != -1)
                {
                    ensureStoragePermission(pendingPermRequest, pendingPermPosition);
                }
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar clicks: play, pause and stop go to the service; prev and next move the service
     * when it plays this list and otherwise just move this list's cursor; the indicators toggle
     * shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands this screen's list to the service even if it was playing another one,
            // then plays the current index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quavevia.developer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavevia.developer.extra.PLAYER_TYPE", 0);
                startService(intent);
                String evName = getEventName();
                String name = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Without playback on this list the cursor moves locally and rows repaint; nothing
                // starts playing.
                if (playlist != null)
                {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.moveNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position set by onItemContextMenu and the group id the action; an id
     * of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Only records the item and opens the progress dialog; onPrepareDialog(3) starts the
            // actual fetch.
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3); // getting track info
                    }
                }
                return true;
            // Setting a sound needs write-settings access first, then storage permission. The row
            // position travels through both steps.
            case 1: // Ringtone
                // Each sound type is checked against its flag again, then needs write-settings
                // access before the storage permission step.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, pos);
                    }
                    else
                    {
                        requestWriteSettings(1, pos);
                    }
                }
                return true;
            case 2: // Notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, pos);
                    }
                    else
                    {
                        requestWriteSettings(2, pos);
                    }
                }
                return true;
            case 3: // Alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, pos);
                    }
                    else
                    {
                        requestWriteSettings(3, pos);
                    }
                }
                return true;
            case 4: // Share
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null)
                        {
                            // Shares the row's title text; an empty result falls back to the
                            // default label from defaultColor.
                            String text = getNowPlayingText(trackItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ColorDefaults.getLabel(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            // Download and play: a play intent for this row is wrapped in a PendingIntent and
            // given to the cache service with the download, along with a pending load intent so
            // the playlist can be reloaded; live streams and non-downloadable items are ignored.
            case 11: // Download and Play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one.
                        int requestCode = IdGenerator.nextId();
                        final Playlist activityPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.quavevia.developer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quavevia.developer.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.quavevia.developer.extra.PLAYER_TYPE", 0);
                        if (activityPlaylist != null)
                        {
                            playIntent.putExtra("com.quavevia.developer.extra.PLAYLIST_ID", activityPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.quavevia.developer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448682_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.quavevia.developer.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio448682_PlaylistManager.createLoadIntent(this, "Audio448682_playlist.json");
                        playIntent.putExtra("com.quavevia.developer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pend = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pend != null)
                        {
                            // The bound cache service is called directly; without it the same
                            // download is asked for by intent with AUTOPLAY and the pending play
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pend);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.quavevia.developer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavevia.developer.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.quavevia.developer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavevia.developer.extra.AUTOPLAY_INTENT", pend);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        String eventName = getEventName();
                        String name = getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Plain download without auto-play, through the bound service or by
                            // intent.
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.quavevia.developer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavevia.developer.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quavevia.developer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13: // Cancel Download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        // A cancel is sent only for queued or downloading entries, with the URI,
                        // the current time and the cache service's current file name.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.ItemStatus status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.quavevia.developer.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.quavevia.developer.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.quavevia.developer.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.quavevia.developer.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            case 14: // Play
            case 15: // Stream
                playTrack(pos);
                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only on the row that is the current track of this list in
                    // the service; other rows are ignored.
                    boolean isPlaying = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos));
                    if (isPlaying)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos));
                    if (isPlaying)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: // Reset
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    // Reset seeks the service to 0 when the row is playing and in any case sets
                    // the row's cached progress to 0; rows repaint only if one of these happened.
                    boolean isPlaying = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos));
                    if (isPlaying)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getItemKey(pos), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getItemKey(pos), 0);
                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        // Removes the cached copy through the bound service, or by intent when not
                        // bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.quavevia.developer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavevia.developer.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds share text: title, then artist, album and year in brackets where present, then the
     * URI for remote items, all wrapped in listening_to. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". Without a title the URI alone is used.
     */
    private String getNowPlayingText(AudioItem trackItem)
    {
        String text = "";
        if (trackItem != null)
        {
            if (trackItem.title != null && trackItem.title.length() > 0)
            {
                text = trackItem.title;
                boolean hasArtist = (trackItem.artist != null && trackItem.artist.length() > 0);
                boolean hasAlbum = (trackItem.album != null && trackItem.album.length() > 0);
                boolean hasYear = (trackItem.year != null && trackItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += trackItem.artist;
                        if (hasAlbum)
                        {
                            text += ", " + trackItem.album;
                        }
                        if (hasYear)
                        {
                            text += ", " + trackItem.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += trackItem.album;
                        if (hasYear)
                        {
                            text += ", " + trackItem.year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += trackItem.year;
                    }
                    text += ")";
                }
                if (trackItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            }
            else
            {
                if (trackItem.uri != null && trackItem.uri.length() > 0)
                {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Layout is set by the base class; the controls stub is inflated before any control
        // buttons are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448682_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // setHasFixedSize throws if the layout has no R.id.recycler view, so that view is
        // required.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = ColorDefaults.resolve(this);
        }

        // The local flag is also true when a track info fetch is being restored; either one makes
        // the playlist load with a max age of 0.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            boolean savedShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = savedShowing;
            showingTrackInfo = savedShowing;

            // Saved-state keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Auto-play of track 0 is off; only an explicit AutoPlayTrack extra starts playback.
        autoPlayPending = false;

        // When the manager is already loading or expanding no new request is sent; its reply
        // reaches the receiver registered in onStart.
        if (Audio448682_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio448682_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                String[] fileArr;
                String[] titleArr;
                String[] descArr;
                String[] typeArr;
                // Inline build from resources: the four arrays must have the same length, or items
                // stays null and the playlist has no tracks. Each type string must be a TrackType
                // name, or valueOf throws.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio448682/playlist_874805_634419_448682";
                expander.state = Playlist.Builder.State.STARTED;
                Resources res = getResources();
                fileArr = res.getStringArray(R.array.Audio448682_track_files);
                titleArr = res.getStringArray(R.array.Audio448682_track_titles);
                descArr = res.getStringArray(R.array.Audio448682_track_descriptions);
                typeArr = res.getStringArray(R.array.Audio448682_track_types);
                expander.items = null;
                expander.state = Playlist.Builder.State.STARTED;
                buildItems:
                {
                    if (fileArr != null && titleArr != null && descArr != null && typeArr != null &&
                            fileArr.length == titleArr.length && fileArr.length == descArr.length &&
                            fileArr.length == typeArr.length)
                    {
                        expander.items = new ArrayList<>(fileArr.length);
                        int count = fileArr.length;
                        for (int i = 0; i < count; ++i)
                        {
                            // A cancelled builder leaves the labelled block early and skips the
                            // timestamp and COMPLETE state; nothing in this loop sets CANCELLED.
                            if (expander.state == Playlist.Builder.State.CANCELLED)
                            {
                                break buildItems;
                            }
                            String fileName = fileArr[i];
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(typeArr[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = fileName;
                            itemBuilder.title = titleArr[i];
                            itemBuilder.description = descArr[i];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.Builder.State.COMPLETE;
                }
                expander.kind = Playlist.Kind.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                // Usually runs before the service connects, so any auto-play waits for
                // onServiceConnected.
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Starts from the toolbar theme colours; onToolbarSwatchReady may replace them later.
        applyAccentColor(-1);
    }

    /**
     * Managed dialogs: each id is created once here and prepared in onPrepareDialog before every
     * show; removeDialog(3) discards the progress dialog so its preparation, which starts the
     * fetch, runs again next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2: // showing track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog trackInfoDialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return trackInfoDialog;
            case 3: // getting track info
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Backing out of the progress dialog cancels a running fetch and discards
                        // the dialog; with no task it does nothing.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3); // getting track info
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Keeps the share entry as an always-shown action or removes it; keeps the refresh entry only
     * when needRefresh is set and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state whenever the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info fetch; the service reference is dropped here and not on
        // disconnect.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Scrolls to the current track, or explains that there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text when a track is prepared and
                // not no_track, adding the URI for remote items; otherwise the playlist's current
                // item; otherwise the default label.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isStream = false;
                    if (currentItem != null)
                    {
                        isStream = currentItem.isRemote();
                    }
                    if (isStream)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ColorDefaults.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Refresh saves the scroll row, then rebuilds the list through the manager with
                // the spinner shown.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = null;
                if (item.getItemId() == R.id.shuffle_mode_on)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(mode, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat menu choices apply only with a playlist; without one the base class
                // handles the item.
                Playlist.RepeatMode repeatMode = null;
                if (playlist != null)
                {
                    if (item.getItemId() == R.id.repeat_mode_off)
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                    else if (item.getItemId() == R.id.repeat_mode_single)
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                    else
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                if (super.onOptionsItemSelected(item))
                {
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
        }
        return handled;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2: // Info
                // Fills the info dialog; each section of artist, album, year, stream status and
                // description is shown with its heading and line when its text is non-empty and
                // hidden otherwise, and an empty title becomes track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0)
                        {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a post because scrolling before
                            // layout has no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // Getting
                // Starts the info fetch for the pending item: live streams use the stream info
                // task unless their URI failed before, assets and other URIs use a metadata task;
                // every outcome ends in showTrackInfo or the info dialog.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            ShoutcastInfoTask.Listener infoListener = new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onInfoReceived(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError()
                                {
                                    // Don't request this stream's info page again.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(infoListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // On success the result is posted to the main thread, the progress dialog
                        // discarded and the fields filled; an empty title falls back to the item's
                        // title.
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final String title, final String artist, final String album, final String year)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3); // getting track info
                                            infoTask = null;
                                            pendingItem = null;
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2); // showing track info
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError()
                            {
                                showTrackInfo(item, null);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            infoTask = task;
                            try
                            {
                                // The asset path joins the playlist folder and the item URI:
                                // folder "music" and "a.mp3" give "music/a.mp3"; an empty or null
                                // folder uses the URI alone.
                                String asset = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the progress dialog is
                                // discarded and the basic item info is shown.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3); // getting track info
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask task = new UrlInfoTask(infoListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No pending item, as after a restore without one, so only the progress dialog
                    // is discarded.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3); // getting track info
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the current shuffle and repeat modes in their submenus before each display; an
        // unmatched repeat mode keeps the OFF entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission(). The track position is read from
     * pendingPermPosition, not from the request. An empty grantResults, as after an interrupted
     * request, is treated as a denial. The pending pair is cleared for every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        // Expandable lists are refreshed on return: an EXPANDED status expands again and SAVED
        // reloads with a one-day maximum age, while other statuses change nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio448682_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being handed over; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled only when present; onCreate reads a missing key as null.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view, so it is saved only while the dialog
        // content exists.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; serviceBinding stops a second bind while the first is under
        // way.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.quavevia.developer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavevia.developer.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, matching the unregister and
        // null in onStop.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavevia.developer.broadcast.STATE_CHANGED");
            filter.addAction("com.quavevia.developer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavevia.developer.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavevia.developer.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavevia.developer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavevia.developer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavevia.developer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavevia.developer.Audio448682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it normally shows the idle state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio448682_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when connected or while a bind is under way.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Publishes this screen's playlist as the manager's current list, then asks the manager to
     * write it to "Audio448682_playlist.json"; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.quavevia.developer.Audio448682.PlaylistManager.action.SAVE", null,
                this, Audio448682_PlaylistManager.class);
        intent.putExtra("com.quavevia.developer.PlaylistManager.extra.FILENAME", "Audio448682_playlist.json");
        Audio448682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int light, int dark)
    {
        // A light swatch of -1 leaves the controls background as it is; a dark value of -1 makes
        // applyAccentColor fall back to the toolbar theme colour.
        if (light != -1)
        {
            toolbarColor = light;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(dark);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout, which holds the controls stub, the track list and the ad
     * container looked up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
