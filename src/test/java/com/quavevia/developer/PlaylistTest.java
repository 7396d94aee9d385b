/*
 * Two halves. The first builds bare playlists and checks how moveNext, movePrevious and shuffle
 * pick the current index under each repeat and shuffle mode. The second opens the real screen
 * against a bound AudioService and runs every started playlist-manager intent by hand. openScreen
 * resets local broadcasts, creates the service, gives it a list if asked, binds it and sets up the
 * activity; closeScreen tears the activity down after each test. Modes the screen chooses are read
 * back from shared preferences, and the list it shows is reached through its adapter.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    // ---- The moves' rules ----

    private static Playlist list(int count, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
    {
        // Items carry only a uri, which is enough for moves that work on indexes.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "tests/list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "track" + i + ".wav";
            builder.items.add(item.build());
        }
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void onlyAllTracksWrapsAtEitherEnd()
    {
        Playlist off = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh list's first next lands on index 0; under OFF, prev from index 0 returns false.
        assertTrue(off.moveNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.movePrevious());
        off.setCurrentIndex(2);
        // At the last index next returns false and the index stays at 2.
        assertFalse(off.moveNext(Playlist.MoveReason.TRACK_END));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS: next from 2 wraps to 0, and prev from 0 wraps back to 2.
        assertTrue(all.moveNext(Playlist.MoveReason.TRACK_END));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.movePrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void oneTrackStaysOnTrackEndAndMovesOnManual()
    {
        Playlist one = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK on TRACK_END keeps index 1 and still returns true; MANUAL moves to 2, and a
        // further manual next fails at the end, as under OFF.
        assertTrue(one.moveNext(Playlist.MoveReason.TRACK_END));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveNext(Playlist.MoveReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.moveNext(Playlist.MoveReason.MANUAL));
    }

    /** A new order holds every item once, the current one first, and moves follow it. */
    @Test
    public void shuffleMovesFollowTheOrder()
    {
        Playlist shuffled = list(6, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        shuffled.setCurrentIndex(4);
        // The mode is set before shuffle is called; the current index 4 must head the new order.
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        ArrayList<Integer> order = shuffled.shuffleOrder;
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        assertEquals(4, (int) order.get(0));
        // Six manual nexts walk the order and wrap, step 6 giving order[0], because the repeat
        // mode is ALL_TRACKS.
        for (int step = 1; step <= 6; step++)
        {
            assertTrue(shuffled.moveNext(Playlist.MoveReason.MANUAL));
            assertEquals(order.get(step % 6), (Integer) shuffled.getCurrentIndex());
        }
        // Prev from order[0] wraps to order[5].
        assertTrue(shuffled.movePrevious());
        assertEquals(order.get(5), (Integer) shuffled.getCurrentIndex());

        // An order that no longer fits the items is replaced before a move.
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(0, 0, 1));
        // 0,0,1 has three entries for six items and a duplicate, so the move must rebuild the
        // order first.
        assertTrue(shuffled.moveNext(Playlist.MoveReason.MANUAL));
        assertEquals(6, new HashSet<>(shuffled.shuffleOrder).size());
    }

    // ---- Through the screen, the playlist manager doing the system's part ----

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last dot segment of every manager action run, such as LOAD or EXPAND.
     */
    private final List<String> managerActions = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio448682> controller;

    /** Binds a real AudioService holding serviceList (null: none), opens the screen, runs the manager. */
    private ActivityController<Audio448682> openScreen(Playlist serviceList)
    {
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        service = Robolectric.buildService(AudioService.class).create().get();
        if (serviceList != null)
        {
            service.setPlaylist(serviceList);
        }
        // Registered before setup so the activity's bind reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio448682.class).setup();
        runPlaylistManager();
        return controller;
    }

    /** A screen left open keeps its receivers in the process-wide LocalBroadcastManager. */
    @After
    public void closeScreen()
    {
        if (controller != null)
        {
            // Pausing, stopping and destroying lets the screen drop what it registered.
            controller.pause().stop().destroy();
        }
    }

    /** Runs each intent started for the manager in a new manager, then idles the main looper. */
    private void runPlaylistManager()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Intents for other components, such as the service, are taken off the queue without
            // being run.
            if (Audio448682_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
            {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Audio448682_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Playlist shownList(Audio448682 screen)
    {
        // Reads the adapter's own playlist field, the list the rows are drawn from.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private SharedPreferences modes()
    {
        // The screen's shuffle and repeat choices are read back from this preferences file.
        return app.getSharedPreferences("com.quavevia.developer.AudioActivity", 0);
    }

    @Test
    public void nextStartLoadsTheSavedListAndRefreshExpandsIt()
    {
        // The first screen's startup work runs and the screen closes; its manager actions are then
        // cleared, so only the second start's actions are checked.
        openScreen(null).pause().stop().destroy();
        managerActions.clear();

        Audio448682 screen = openScreen(null).get();
        assertTrue(managerActions.contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Three rows from the saved file, the third being the stream.
        assertEquals(3, rows.getChildCount());
        assertEquals("Example Radio", ((TextView) rows.getChildAt(2).findViewById(R.id.item_title)).getText().toString());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh puts an action view on the item until the manager's reply, which
        // runPlaylistManager delivers, removes it.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runPlaylistManager();
        assertNull(refresh.getActionView());
        assertTrue(managerActions.contains("EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Audio448682_PlaylistManager.getStatus(app));
    }

    /** Job 5: the button turns shuffle on, the menu turns it off. */
    @Test
    public void shuffleButtonAndMenu()
    {
        Audio448682 screen = openScreen(null).get();
        ImageView button = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Tint while shuffle is off, kept to compare after each change.
        ColorFilter offTint = button.getColorFilter();

        button.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertNotEquals(offTint, button.getColorFilter());
        Playlist shown = shownList(screen);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(shown.shuffleOrder));
        // After the click the shown list and the service's list hold equal orders.
        assertEquals(shown.shuffleOrder, service.getPlaylist().shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A bare RoboMenuItem carrying only the id is enough for onOptionsItemSelected.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(offTint, button.getColorFilter());
    }

    /**
     * Job 6: the button cycles the repeat mode, the menu chooses one. The service plays another
     * list, so prev and next move the screen's cursor, which wraps by the mode.
     */
    @Test
    public void repeatButtonAndMenu()
    {
        // The service gets a two-track list while the screen shows the three shipped tracks.
        Audio448682 screen = openScreen(list(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).get();
        ImageView button = (ImageView) screen.findViewById(R.id.indicator_repeat);

        // From OFF the button goes to ONE_TRACK, then ALL_TRACKS, each with its own toast and
        // icon.
        button.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());

        Playlist shown = shownList(screen);
        shown.setCurrentIndex(0);
        // Under ALL_TRACKS, prev from 0 wraps to 2 of the screen's three rows.
        screen.findViewById(R.id.prev).performClick();
        assertEquals(2, shown.getCurrentIndex());
        // The row's state view is checked only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_state).getVisibility());
        screen.findViewById(R.id.next).performClick();
        assertEquals(0, shown.getCurrentIndex());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        // With OFF, prev from 0 stays at 0.
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, shown.getCurrentIndex());
    }
}
