/*
 * Drives the screen's context menu and toolbar with menu items. The lookups' AsyncTask work is
 * held in background until trackInfo runs it, so both the progress dialog and the finished info
 * dialog can be checked. openScreen writes a playlist file before the screen starts, so the rows
 * are the three items built here. The server's handler answers from pages and logs each path in
 * requested, which shows whether a status page was fetched. Tags for the retriever are registered
 * on ShadowMediaMetadataRetriever, keyed by URL or by a descriptor key.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs 8 and 9: a row's Track info and Share choices, and the toolbar's Share. The screen's list
 * is a saved playlist of a bundled file, a remote file and a live stream, the last two served by
 * a server the test starts on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String FOLDER = "Audio448682/playlist_874805_634419_448682";
    /**
     * The info rows join their lines with the platform separator, so the expected texts use it
     * too.
     */
    private static final String NL = System.getProperty("line.separator");

    private Application app;
    private HttpServer server;
    private String base;
    /** Page bodies by path; any other path answers 404. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Paths in arrival order; the handler adds to it from the server's threads, hence a concurrent
     * list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /** The lookups' background work, run when the test says. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Kept so the rotation test can recreate the activity and reach the new instance through it.
     */
    private ActivityController<Audio448682> controller;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            String body = pages.get(path);
            // A path with no page gets a 404 with the body not found; the length sent is the byte
            // count of the UTF-8 body.
            byte[] bytes = (body != null ? body : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTask work is queued here, not run, so a lookup stays in progress until trackInfo or
        // the test runs the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static AudioItem item(String uri, String title, String description, AudioItem.TrackType type)
    {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = description;
        builder.type = type;
        return builder.build();
    }

    /**
     * Saves the playlist file the screen loads, starts the screen and does the system's part: the
     * playlist manager runs the started intents and the looper delivers its broadcasts.
     */
    private Audio448682 openScreen() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = FOLDER;
        builder.ownerClass = Audio448682.class.getName();
        builder.timestamp = System.currentTimeMillis();
        builder.items = new ArrayList<>(List.of(
                item("track1.wav", "First Tone", "A short bundled tone", AudioItem.TrackType.ASSET),
                item(base + "/song.mp3", "Remote Song", "A remote file", AudioItem.TrackType.REMOTE_FILE),
                item(base + "/live", "Test Radio", "A live stream", AudioItem.TrackType.LIVE_STREAM)));
        // Mode 0 is Context.MODE_PRIVATE; the screen loads this file at start, so it shows these
        // three items.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio448682_playlist.json", 0)))
        {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        controller = Robolectric.buildActivity(Audio448682.class).setup();
        Audio448682 screen = controller.get();
        runPlaylistManager();
        // The saved list, not the shipped arrays, is the one on the screen.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Row 2 is Test Radio here but Example Radio in the shipped list, so this tells the two
        // apart.
        assertEquals("Test Radio", adapter.playlist.getItem(2).title);
        return screen;
    }

    private void runPlaylistManager()
    {
        idle();
        Intent intent;
        // Intents for other services are dropped; each idle delivers the manager's broadcasts to
        // the screen.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (Audio448682_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
            {
                Robolectric.buildIntentService(Audio448682_PlaylistManager.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(Audio448682 screen, int group, int position)
    {
        // The constructor argument is the item id, which carries the row position; the group picks
        // the action, 6 for Track info and 4 for Share in these tests.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(group);
        assertTrue(screen.onContextItemSelected(menuItem));
    }

    /** Track info for a row: the progress dialog, then the lookup runs and its result is shown. */
    private Dialog trackInfo(Audio448682 screen, int position)
    {
        // A negative position skips the menu, for a lookup the screen has already started, as
        // after a rotation.
        if (position >= 0)
        {
            choose(screen, 6, position);
        }
        // Lets the screen execute its task, which puts the task's background work into background.
        idle();
        // Copy, then clear, so work queued while these jobs run is kept for a later call instead
        // of changing the list under the loop.
        List<Runnable> jobs = new ArrayList<>(background);
        background.clear();
        for (Runnable job : jobs)
        {
            job.run();
        }
        // Delivers the results posted back to the main looper, which show the info dialog.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of an info row, or null when the row is hidden. */
    private static String row(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Any visibility but VISIBLE counts as hidden, so assertNull on a row checks that it was
        // not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledFileShowsItsTags() throws Exception
    {
        // The asset is a stretch of the package file: it is told by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the key is needed, so the descriptor is closed before the screen opens the asset.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio448682 screen = openScreen();

        Dialog dialog = trackInfo(screen, 0);

        // The title tag replaces the list title First Tone.
        assertEquals("Tone Tag", row(dialog, R.id.title_text));
        assertEquals("Tag Artist", row(dialog, R.id.artist_text));
        assertEquals("Tag Album", row(dialog, R.id.album_text));
        assertEquals("1999", row(dialog, R.id.year_text));
        // A bundled file shows no server status row.
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals("A short bundled tone", row(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileWithoutTitleTagKeepsTheListTitle() throws Exception
    {
        Audio448682 screen = openScreen();
        String url = base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Net Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Net Album");

        Dialog dialog = trackInfo(screen, 1);

        // No title tag is registered for this URL, so the list title stays; with no year tag the
        // year row is hidden.
        assertEquals("Remote Song", row(dialog, R.id.title_text));
        assertEquals("Net Artist", row(dialog, R.id.artist_text));
        assertEquals("Net Album", row(dialog, R.id.album_text));
        assertNull(row(dialog, R.id.year_text));
        assertEquals("A remote file", row(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileWithoutTagsShowsThePlainInfo() throws Exception
    {
        Audio448682 screen = openScreen();

        Dialog dialog = trackInfo(screen, 1);

        assertEquals("Remote Song", row(dialog, R.id.title_text));
        // Nothing is registered for the URL, so only rows with list values are shown.
        assertNull(row(dialog, R.id.artist_text));
        assertEquals("A remote file", row(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatusAndSong() throws Exception
    {
        // Seven comma fields inside HTML tags; the song field itself holds a comma.
        pages.put("/7.html", "<html><body>7,1,20,100,5,128,Band - Song, Live</body></html>");
        Audio448682 screen = openScreen();

        Dialog dialog = trackInfo(screen, 2);

        // One request, for the status page; the stream URL itself was never fetched.
        assertEquals(List.of("/7.html"), requested);
        // List title, a blank line, then the whole song field with its comma.
        assertEquals("Test Radio" + NL + NL + "Band - Song, Live", row(dialog, R.id.title_text));
        // Worked from 7,1,20,100,5,128: 7 listeners with 5 unique, status 1 shown as online, peak
        // 20, maximum 100, bitrate 128.
        assertEquals("The stream is online." + NL + "Listeners: 7 (5 unique)" + NL + "Peak listeners: 20" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", row(dialog, R.id.shoutcast_text));
        assertNull(row(dialog, R.id.artist_text));
        assertEquals("A live stream", row(dialog, R.id.description_text));
    }

    @Test
    public void failedStatusPageShowsThePlainTitleAndIsNotAskedAgain() throws Exception
    {
        Audio448682 screen = openScreen();

        Dialog dialog = trackInfo(screen, 2);
        // The 404 gives no status, so the plain title stays and the status row is hidden.
        assertEquals("Test Radio", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        // The stream URL is kept as the one whose status page failed.
        assertEquals(base + "/live", screen.lastBadHtml);
        dialog.dismiss();

        dialog = trackInfo(screen, 2);
        assertEquals("Test Radio", row(dialog, R.id.title_text));
        // Still one request: the second lookup skipped the page that failed before.
        assertEquals(List.of("/7.html"), requested);
    }

    /**
     * Job 14: a rotation keeps the info dialog, and a lookup that was running starts again. The
     * test does the system's part of bringing back the screen's managed dialogs, which Robolectric
     * leaves out: it shows them again on the new screen.
     */
    @Test
    public void rotationKeepsTheInfoDialogAndRestartsARunningLookup() throws Exception
    {
        pages.put("/7.html", "7,1,20,100,5,128,Song");
        trackInfo(openScreen(), 2).dismiss();
        // A new activity replaces the old one; controller.get() returns it from here on.
        controller.recreate();
        runPlaylistManager();
        // Managed dialog 2 is the info dialog; shown again on the new screen, it still has the
        // live stream's result.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Test Radio" + NL + NL + "Song", row(dialog, R.id.title_text));
        assertEquals("A live stream", row(dialog, R.id.description_text));
        dialog.dismiss();

        // Starts a lookup on row 1; its background job is still queued when the screen is
        // recreated.
        choose(controller.get(), 6, 1);
        controller.recreate();
        runPlaylistManager();
        assertEquals("Remote Song", controller.get().pendingItem.title);
        // Brings back managed dialog 3; trackInfo with -1 then runs every queued job, old and
        // restarted, and returns the info dialog.
        controller.get().showDialog(3);
        dialog = trackInfo(controller.get(), -1);
        assertEquals("Remote Song", row(dialog, R.id.title_text));
        assertEquals("A remote file", row(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        Audio448682 screen = openScreen();
        // A tag is registered so a finished lookup would have something to show.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Net Artist");
        choose(screen, 6, 1);
        idle();
        TrackInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        progress.cancel();
        idle();
        // The queued jobs still run after the cancel, so the test sees what a finished but
        // cancelled task does.
        for (Runnable job : background)
        {
            job.run();
        }
        idle();

        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        // No dialog was shown after the progress one, so the cancelled task showed no result.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void shareFromARowSendsItsListeningToText() throws Exception
    {
        Audio448682 screen = openScreen();

        choose(screen, 4, 1);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // For row 1: Listening to, the title Remote Song, a space, then its URL.
        assertEquals("Listening to Remote Song " + base + "/song.mp3", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromTheToolbarSendsTheCurrentTrack() throws Exception
    {
        Audio448682 screen = openScreen();
        // The tapped row is the list's current track; the service has not prepared it yet.
        screen.onItemClick(0);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // For the bundled current track, the text is the title alone, with no URI after it.
        assertEquals("Listening to First Tone", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusLineParsingRules()
    {
        // Tags and surrounding spaces are dropped; the numbers map in order to current listeners,
        // status, peak, maximum, unique listeners and bitrate.
        ShoutcastInfo info = ShoutcastInfoTask.parse("<html><body> 3,0,9,50,2,64,A, B,, C </body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // Everything after the sixth comma is the song: inner commas and spaces are kept and outer
        // spaces trimmed.
        assertEquals("A, B,, C", info.getSongTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", ShoutcastInfoTask.parse("1,1,1,1,1,1,").getSongTitle());
        // Six fields are too few; a number that does not parse fails the line.
        assertNull(ShoutcastInfoTask.parse("3,1,9,50,2,64"));
        assertNull(ShoutcastInfoTask.parse("3,1,nine,50,2,64,Song"));
        // A line that is not comma fields gives null.
        assertNull(ShoutcastInfoTask.parse("ICY 404 Resource Not Found"));
    }
}
