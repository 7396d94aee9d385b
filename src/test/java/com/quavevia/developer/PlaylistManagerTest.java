/*
 * Checks the playlist manager's LOAD, EXPAND and CANCEL actions without the screen. setUp resets
 * local broadcasts, registers one receiver that records every status broadcast in order, and
 * clears the manager's static current playlist so no test inherits another's. run builds a manager
 * for an intent, handles it synchronously and idles the main looper so the broadcasts arrive. Each
 * test then checks the stored status through getStatus and the newest recorded broadcast. The
 * saved file is shared by name, so a test that writes it first decides what LOAD reads.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist manager run by hand: the test calls onStartCommand and onHandleIntent as the
 * system would, then idles the main looper for the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The intents are built from these literals, so they reach the manager's branches only while
     * its action and extra names keep these spellings.
     */
    private static final String ACTION = "com.quavevia.developer.Audio448682.PlaylistManager.action.";
    private static final String EXTRA = "com.quavevia.developer.PlaylistManager.extra.";
    private static final String FILE = "Audio448682_playlist.json";

    private Application app;
    /**
     * Every broadcast the receiver saw, oldest first; lastBroadcast reads the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            // Broadcast actions come from the manager's own prefix plus "broadcast.", unlike the
            // hand-written ACTION prefix.
            filter.addAction(Audio448682_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so it is cleared or one test would see another's list.
        Audio448682_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio448682_PlaylistManager run(Intent intent)
    {
        // Unlike the playback test, onHandleIntent is called directly and onStartCommand is
        // skipped.
        Audio448682_PlaylistManager manager = Robolectric.buildIntentService(Audio448682_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so they are recorded only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent intent(String action)
    {
        return new Intent(ACTION + action, null, app, Audio448682_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private String lastBroadcast()
    {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Reduces the newest broadcast to its last action segment, a space and its STATUS extra; a
        // missing extra prints as null, as in "PLAYLIST_SAVED null".
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private Playlist screenList()
    {
        // A list pointing at the screen's asset folder and owned by the screen class; no items are
        // set here.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio448682/playlist_874805_634419_448682";
        builder.ownerClass = Audio448682.class.getName();
        return builder.build();
    }

    private Intent expandIntent()
    {
        // Four parallel arrays give each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING also writes the file.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio448682_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio448682_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448682_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448682_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Job 11: EXPAND builds the shipped tracks and saves them; LOAD of that file is FRESH. */
    @Test
    public void expandSavesAndLoadReadsTheSameList()
    {
        Playlist source = screenList();
        Audio448682_PlaylistManager.setCurrentPlaylist(source);

        run(expandIntent());
        assertEquals(PlaylistStatus.SAVED, Audio448682_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        Playlist expanded = Audio448682_PlaylistManager.getCurrentPlaylist();
        // The expanded list still counts as the source list, now holding items; the third is the
        // stream.
        assertTrue(expanded.isSame(source));
        assertEquals("Example Radio", expanded.getItem(2).title);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(2).type);

        run(intent("LOAD"));
        assertEquals(PlaylistStatus.FRESH, Audio448682_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        Playlist loaded = Audio448682_PlaylistManager.getCurrentPlaylist();
        // A new object read from disk, yet the same list, with equal items and update stamp.
        assertTrue(loaded != expanded && loaded.isSame(source));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.updated, loaded.updated);
        assertEquals(source.folder, loaded.folder);
    }

    /** A file older than the default day is STALE and not loaded. */
    @Test
    public void loadOfAStaleFileIsNotLoaded() throws Exception
    {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(screenList());
        // Two days back: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, past the one-day limit.
        file.savedAt = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0)))
        {
            // Written in the manager's own file format, so only the age can make the load fail.
            file.write(out);
        }

        run(intent("LOAD"));
        assertEquals(PlaylistStatus.STALE, Audio448682_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
    }

    @Test
    public void loadOfAMissingFileIsNotFound()
    {
        // setUp deletes no file, so this relies on Robolectric giving each test a fresh files
        // directory.
        run(intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio448682_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
    }

    @Test
    public void loadOfAFileThatIsNotAPlaylistIsAnError() throws Exception
    {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0)))
        {
            // Valid JSON but not in the playlist file format.
            out.writeBytes("{\"savedAt\": 1}");
        }
        run(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
    }

    /** Arrays of different lengths expand nothing: ERROR_EXPANDING, and nothing is saved. */
    @Test
    public void expandOfUnevenArraysFails()
    {
        Audio448682_PlaylistManager.setCurrentPlaylist(screenList());
        // Swaps the titles for an array whose length differs from the other three.
        run(expandIntent().putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        // Passes whether the path is null or the file was simply never written.
        assertTrue(app.getFileStreamPath(FILE) == null || !app.getFileStreamPath(FILE).exists());
    }

    /** CANCEL reaches onStartCommand first; a LOAD or EXPAND that follows ends cancelled. */
    @Test
    public void cancelEndsTheLoadAndTheExpand()
    {
        Playlist source = screenList();
        Audio448682_PlaylistManager.setCurrentPlaylist(source);
        // Built without an intent, so the test feeds each intent itself.
        Audio448682_PlaylistManager manager = Robolectric.buildIntentService(Audio448682_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, so it takes effect before the handler sees the later
        // intents.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        manager.onHandleIntent(intent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio448682_PlaylistManager.getStatus(app));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        // A cancelled load leaves the current playlist as it was.
        assertTrue(Audio448682_PlaylistManager.getCurrentPlaylist() == source);

        int sent = broadcasts.size();
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio448682_PlaylistManager.getStatus(app));
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        // The cancel still holds for the second intent, and exactly one broadcast is sent for it.
        assertEquals(sent + 1, broadcasts.size());
    }
}
