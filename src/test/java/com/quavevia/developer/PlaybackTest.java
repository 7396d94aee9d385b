/*
 * Drives the playlist screen end to end under Robolectric. Each test taps rows, buttons or menu
 * items, then runSystem hands every started intent to the bound AudioService or to a newly built
 * playlist manager and idles the main looper, so broadcasts reach the screen before the asserts.
 * setUp must run first: it resets the local broadcast manager and registers durations for the two
 * bundled WAV assets and the stream, so ShadowMediaPlayer can prepare them. It then creates the
 * service and binds it before the activity is set up. Time moves only through idle, which is how
 * track ends and blink timers are reached.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the shipped list through the screen with the real AudioService bound to it. The test does
 * the system's part: it hands started intents to the service and the playlist manager and runs the
 * main looper. Tracks: First Tone (3 s), Second Tone (4 s), Example Radio (the stream, 2 s here).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Data source key for the third track; setUp gives it a 2000 ms duration, and the error test
     * makes setting it throw instead.
     */
    private static final String STREAM = "http://example.com:8000/stream";

    private Application app;
    /**
     * The one service instance whose binder setUp registers; runSystem also routes start intents
     * here, so the screen and the asserts see the same player state.
     */
    private AudioService service;
    /**
     * Kept beside screen so the rotation test can recreate the activity and then re-read screen
     * from it.
     */
    private ActivityController<Audio448682> controller;
    private Audio448682 screen;

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // An asset is told apart by where it starts inside the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations must be registered before anything prepares the player; 3000 and 4000 ms are
        // what give the totals 0:03 and 0:04 the tests expect.
        describeAsset("track1.wav", 3000);
        describeAsset("track2.wav", 4000);
        // The stream is keyed by its URL string rather than a descriptor, with a 2000 ms duration
        // so a track end can be reached by idling.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The binder is registered before the activity is built, so the screen's bindService
        // connects to this exact instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio448682.class).setup();
        screen = controller.get();
        // Delivers whatever the screen started while being created, so every test begins from a
        // settled screen.
        runSystem();
    }

    private void describeAsset(String name, int duration) throws IOException
    {
        // With the transform from setUp, this key reduces to "asset@" plus the start offset, so it
        // matches any data source set from the same asset.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio448682/playlist_874805_634419_448682/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Only the offset survives in the key, so the descriptor can be closed at once.
        afd.close();
    }

    /**
     * Hands every started intent to its service, as the system would, and idles the main looper.
     */
    private void runSystem()
    {
        // Runs due work first so intents started by posted tasks are queued before the loop reads
        // them.
        idle(Duration.ZERO);
        Intent intent;
        // Handling one intent can queue more, and the idle after each lets its broadcasts run
        // before the next intent is read; the loop ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Intents for any other component are taken off the queue and dropped.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                // Flags 0 and start id 1 are fixed values, and the service's return value is
                // ignored.
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio448682_PlaylistManager.class.getName()))
            {
                // A new manager per intent; handleIntent runs its work synchronously on this
                // thread.
                Robolectric.buildIntentService(Audio448682_PlaylistManager.class, intent).create().handleIntent();
            }
            idle(Duration.ZERO);
        }
    }

    private void idle(Duration duration)
    {
        // idleFor advances the shadow clock by duration and runs what falls due, so ZERO runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void tapRow(int position)
    {
        // performClick runs the row's listener on this thread; runSystem then delivers what the
        // click started.
        row(position).performClick();
        runSystem();
    }

    private View row(int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for rows not laid out, so this throws for a
        // row out of view.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        runSystem();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysIt()
    {
        // Row 0 is First Tone; its total of 0:03 comes from the 3000 ms registered in setUp.
        tapRow(0);

        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        RecyclerView list = screen.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Selection and the content description both mark the playing row.
        assertTrue(row.isSelected());
        assertEquals("Playing", row.findViewById(R.id.item_state).getContentDescription());
    }

    @Test
    public void transportPauseBlinksPlayResumesNextPrevStopAndTrackEnd()
    {
        tapRow(0);
        // One second of playback, so the paused position is at least 1000 ms.
        idle(Duration.ofMillis(1000));

        click(R.id.pause);
        int pausedAt = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertTrue(pausedAt >= 1000);
        assertTrue(visible(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        idle(Duration.ofMillis(500));
        assertFalse(visible(R.id.time_current));
        idle(Duration.ofMillis(500));
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the paused position rather than restarting at zero.
        assertTrue(service.getCurrentPosition() >= pausedAt);
        idle(Duration.ofMillis(1000));
        // After a full second of play the time is still shown, so the blinking ended with the
        // pause.
        assertTrue(visible(R.id.time_current));

        // While playing, next and prev change the playing track, checked through the title.
        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));

        // First Tone ends; repeat is off, so Second Tone follows.
        idle(Duration.ofMillis(3000));
        // Delivers whatever the end of First Tone started.
        runSystem();
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));

        // Stop lives in the options menu; afterwards both the time text and the seek bar read
        // zero.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runSystem();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(visible(R.id.play));
    }

    /**
     * Job 3 while stopped: Next and Prev only move the list's current row; Play then plays it.
     */
    @Test
    public void nextAndPrevWhileStoppedOnlyMoveTheCurrentRow()
    {
        // Nothing has played, so one next only makes row 0 current; the title stays "No track".
        click(R.id.next);
        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(row(0).isSelected());

        // From row 0: next to 1, next to 2, prev back to 1.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(service.isStopped());
        assertFalse(row(0).isSelected());
        assertTrue(row(1).isSelected());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(R.id.track_title));
    }

    /**
     * Job 10 on a screen that shows one row: the toast while no track is current; then, with the
     * third track playing and the first row in view, the list scrolls to the third row.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void gotoCurrentTrackScrollsToTheCurrentRow()
    {
        // With no current track this menu item shows a toast instead of scrolling.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        tapRow(0);
        click(R.id.next);
        click(R.id.next);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Null holder: with only one row's height, the third row is not laid out while the first
        // is in view.
        assertEquals(null, list.findViewHolderForAdapterPosition(2));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Lets the scroll and layout finish before row(2) looks up the holder.
        idle(Duration.ZERO);
        assertTrue(row(2).isSelected());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Job 14: a rotation while a track plays keeps its title, times and buttons.
     */
    @Test
    public void recreatedScreenKeepsThePlayingTrack()
    {
        tapRow(1);
        String title = text(R.id.track_title);

        // recreate destroys and rebuilds the activity, so the old screen reference is stale and
        // must be re-read.
        controller.recreate();
        screen = controller.get();
        // Delivers what the new screen starts, such as its bind and load, before the asserts.
        runSystem();

        assertEquals("Second Tone", title);
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer()
    {
        tapRow(1);
        SeekBar bar = screen.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would: 2500 ms into the 4000
        // ms Second Tone.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        idle(Duration.ZERO);

        assertEquals(2500, service.getCurrentPosition());
        // 2500 ms shows as 0:02, so the time text drops the partial second.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, bar.getProgress());
    }

    @Test
    public void endOfListFollowsTheRepeatMode()
    {
        // ONE_TRACK plays the last track again.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Row 2 is the 2000 ms stream, so idling 2000 ms reaches its end.
        tapRow(2);
        idle(Duration.ofMillis(2000));
        runSystem();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // ALL_TRACKS goes round to the first track.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The mode changed while the last track repeats, so its next end wraps to index 0.
        idle(Duration.ofMillis(2000));
        runSystem();
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));

        // OFF stops after the last track.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Starting row 2 again makes the coming end the last track's end.
        tapRow(2);
        idle(Duration.ofMillis(2000));
        runSystem();
        assertTrue(service.isStopped());
        // Stopping leaves the current index on the last track.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void anUnplayableTrackBroadcastsAnError()
    {
        // Setting the stream's data source now throws this IOException, so the player is never
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("connection refused"));

        tapRow(2);

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // The failure shows in the title with the track's name, and the play button returns.
        assertEquals("Unable to play Example Radio", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void downloadAndPlayReloadsAListTheServiceDoesNotHold()
    {
        // Keeps the list's id, then clears the service so it holds no list.
        String playlistId = service.getPlaylist().playlistId;
        service.setPlaylist(null);
        Intent load = Audio448682_PlaylistManager.createLoadIntent(app, "Audio448682_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.quavevia.developer.extra.TRACK_INDEX", 1);
        play.putExtra("com.quavevia.developer.extra.PLAYLIST_ID", playlistId);
        play.putExtra("com.quavevia.developer.extra.TITLE", "Second Tone");
        // The service is handed a pending intent it can start to load the file when it lacks the
        // list named by PLAYLIST_ID.
        play.putExtra("com.quavevia.developer.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(play, 0, 1);
        // Right after the start command nothing plays, because no list is loaded yet.
        assertTrue(service.isStopped());
        // Runs the manager's load and what follows it; afterwards the service holds the list again
        // and plays index 1.
        runSystem();

        assertEquals(playlistId, service.getPlaylist().playlistId);
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", service.getNowPlayingText());
    }
}
