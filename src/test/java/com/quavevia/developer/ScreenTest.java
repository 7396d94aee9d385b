/*
 * Opens the screen with a real AudioService bound behind it and does the system's part of running
 * the playlist manager's started intents. It then reads the toolbar, player controls and list rows
 * from the views. The last checks confirm that the loaded list was also saved to the app's private
 * files.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: the screen opens with its toolbar, idle controls and the shipped tracks, which arrive
 * through the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private Application app;

    @Before
    public void bindAudioService()
    {
        app = RuntimeEnvironment.getApplication();
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // bindService for AudioService returns this service's binder, so the screen connects to a
        // real service.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /**
     * Does the system's part: each intent started for the playlist manager is run by a new
     * manager, and the main looper is idled so its broadcasts reach the screen.
     */
    private void runPlaylistManager()
    {
        // Lets work already posted to the main looper make its startService calls before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // An intent for any other service is dropped without running.
            if (Audio448682_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
            {
                Robolectric.buildIntentService(Audio448682_PlaylistManager.class, intent).create().handleIntent();
            }
            // Delivers the manager's broadcasts; work the screen starts in answer is picked up on
            // the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> rowTitles(Audio448682 screen)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only row views attached to the list are counted, in screen order.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Audio448682 screen, int id)
    {
        // The found view is cast, so the id must name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensIdleWithTheShippedTracksFromThePlaylistManager()
    {
        Audio448682 screen = Robolectric.buildActivity(Audio448682.class).setup().get();
        // The rows arrive by broadcast from the manager, so they must be read after this call.
        runPlaylistManager();

        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        // Play shown and pause gone is the idle state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Exactly the three shipped titles, in this order.
        assertEquals(List.of("First Tone", "Second Tone", "Example Radio"), rowTitles(screen));
        // The expanded list was saved, so the next start loads it instead of expanding again.
        assertEquals(PlaylistStatus.SAVED, Audio448682_PlaylistManager.getStatus(app));
        // The list is saved under the same private file name TrackInfoTest writes to give the
        // screen its own list.
        assertTrue(app.getFileStreamPath("Audio448682_playlist.json").exists());
    }
}
