/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and checks its
 * broadcasts, notification, files and item states. Commands go straight to onStartCommand. runNext
 * takes each IntentService the code starts from the started-service queue and runs it
 * synchronously, then idles the main looper so broadcasts arrive. One receiver records every cache
 * broadcast in received and the notification's progress maximum for each downloader PROGRESS, and
 * last finds the newest broadcast of a kind. Every test gets a fresh broadcast manager and server,
 * and tearDown destroys every service created.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the service's action and broadcast names; the receiver uses it to tell cache
     * broadcasts from downloader progress.
     */
    private static final String CACHE = "com.quavevia.developer.AudioCache.";
    private static final String EXTRA = "com.quavevia.developer.extra.";
    /**
     * Filled in setUp with each index cast to byte, so any dropped, repeated or reordered byte
     * fails the file comparison.
     */
    private static final byte[] AUDIO = new byte[100000];

    /**
     * Every cache broadcast in arrival order; last searches it from the end.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service startCache built, so tearDown can destroy them even after a failed assertion.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<Integer> progressShown = new ArrayList<>();
    private Application app;
    private LocalBroadcastManager broadcasts;
    private HttpServer server;
    private String base;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only cache broadcasts and the downloader PROGRESS, so any action
            // without the prefix is a PROGRESS.
            if (intent.getAction().startsWith(CACHE))
            {
                received.add(intent);
            }
            else
            {
                // A downloader PROGRESS, after the service turned it into its notification.
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                // The maximum, not the current value, is kept, so a test can check that the full
                // file length was shown.
                progressShown.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }
    };

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        broadcasts = LocalBroadcastManager.getInstance(app);
        // AsyncTasks then run their work on the calling thread, so no test has to wait for one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < AUDIO.length; i++)
        {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base records the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Paths ending in .html get a small HTML page and everything else gets the audio
            // bytes, so a test can provoke a non-audio answer by its path alone.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        broadcasts.unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> c : services)
        {
            c.destroy();
        }
        server.stop(0);
    }

    private AudioCacheService startCache()
    {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        // Registered after the service's receivers, so it hears each broadcast after them.
        broadcasts.unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter("com.quavevia.developer.FileDownloader.broadcast.PROGRESS");
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
        {
            filter.addAction(CACHE + "broadcast." + what);
        }
        // A filter's extra category never blocks a match, and this one lets broadcasts that carry
        // CATEGORY_DEFAULT through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, filter);
        return c.get();
    }

    private void command(AudioCacheService svc, String action, String extra, String value)
    {
        Intent intent = new Intent(CACHE + "action." + action);
        if (extra != null)
        {
            intent.putExtra(EXTRA + extra, value);
        }
        // Calling onStartCommand directly with start id 1 runs the command at once on the test
        // thread; idle then delivers what it broadcast.
        svc.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The next service the code started, run as the system would; answers arrive on idle. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent runNext(Class<? extends IntentService> expected)
    {
        // Takes the oldest started intent, so calls to runNext must follow the order in which the
        // code started services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on this thread, so the service's work is finished when
        // it returns.
        Robolectric.buildIntentService((Class) expected, intent).create().handleIntent();
        idle();
        return intent;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String what)
    {
        // Searches backwards so a repeated broadcast yields the newest; null means none arrived,
        // which tests check with assertNull.
        for (int i = received.size() - 1; i >= 0; i--)
        {
            if ((CACHE + "broadcast." + what).equals(received.get(i).getAction()))
            {
                return received.get(i);
            }
        }
        return null;
    }

    private String download(AudioCacheService svc, String url)
    {
        command(svc, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        // Fails the calling test at once if the download did not complete, before its path is
        // used.
        assertNotNull(last("DOWNLOADED"));
        return svc.getItemPath(url);
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCache() throws Exception
    {
        AudioCacheService svc = startCache();
        String url = base + "/music/song.mp3";

        String path = download(svc, url);

        assertNotNull(last("DOWNLOADING"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(svc.cacheMap.getDirectory()));
        // The screen's sync finds the file from the item's name.
        assertEquals(path, svc.getFilePath(svc.getItem(url).fileName));
        assertTrue(svc.isItemCached(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, svc.getItem(url).status);
        assertTrue(progressShown.contains(AUDIO.length));
        // The only counted download has ended, so the service has left the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());

        // The same URL again is answered from the cache, without a new downloader.
        command(svc, "DOWNLOAD", "FROM_URI", url);

        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.ItemStatus.READY, svc.getItem(url).status);
        // Nothing is downloaded, so nothing is counted and the service stays out of the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError()
    {
        AudioCacheService svc = startCache();
        String url = base + "/not-audio.html";

        // The server answers this path as text/html, so the download must be refused and the
        // content type named in its ERROR.
        command(svc, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);

        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertNull(last("DOWNLOADED"));
        assertEquals(CacheItem.ItemStatus.ERROR, svc.getItem(url).status);
        assertFalse(svc.isItemCached(url));
        // No partial file may remain at the path the item would have used.
        assertFalse(new File(svc.getItemPath(url)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile()
    {
        AudioCacheService svc = startCache();
        String url = base + "/delete.mp3";
        String path = download(svc, url);

        command(svc, "DELETE", "FROM_URI", url);

        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isItemCached(url));
        assertEquals(CacheItem.ItemStatus.READY, svc.getItem(url).status);

        // A local file is deleted with no network up.
        String offline = base + "/offline.mp3";
        path = download(svc, offline);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        command(svc, "DELETE", "FROM_URI", offline);

        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsInNewService()
    {
        AudioCacheService first = startCache();
        String url = base + "/saved.mp3";
        String path = download(first, url);

        // SAVE_CACHE starts AudioCacheSaver, which runNext then runs to write the file.
        command(first, "SAVE_CACHE", "FILENAME", "save.dat");
        runNext(AudioCacheSaver.class);
        assertEquals("save.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        services.remove(0).destroy();
        // A new process: only the file is left.
        AudioCacheService.registerCacheMap("save.dat", null);

        AudioCacheService svc = startCache();
        // As the screen does on binding: the file becomes current and its loader starts.
        svc.setCurrentFile("save.dat", false);
        runNext(AudioCacheLoader.class);

        assertEquals("save.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(svc.isItemCached(url));
        assertEquals(path, svc.getItemPath(url));

        // LOAD_CACHE without a name reloads the current file.
        received.clear();
        command(svc, "LOAD_CACHE", null, null);
        runNext(AudioCacheLoader.class);
        // received was cleared just before, so this LOADED can only come from the reload.
        assertNotNull(last("LOADED"));
        assertTrue(svc.isItemCached(url));
    }

    @Test
    public void mergeAndDeleteLoadFoldsAnotherFileIn() throws Exception
    {
        AudioCacheService svc = startCache();
        // Its loader runs before the QUEUED item is set, so the later check shows that merging
        // keeps items already in memory.
        svc.setCurrentFile("current.dat", false);
        runNext(AudioCacheLoader.class);
        svc.setItemStatus("http://a/one.mp3", CacheItem.ItemStatus.QUEUED);
        // A second map with one kept item, written to the app's file storage as other.dat for the
        // loader to merge.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://b/two.mp3", other.generatePath("http://b/two.mp3"));
        other.setKeep("http://b/two.mp3", true);
        File otherFile = app.getFileStreamPath("other.dat");
        other.write(otherFile);

        // As the screen does: fold its own cache file into the current one.
        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra(EXTRA + "FILENAME", "other.dat");
        load.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(load);
        runNext(AudioCacheLoader.class);

        assertEquals("other.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.ItemStatus.QUEUED, svc.getItem("http://a/one.mp3").status);
        assertTrue(svc.isItemCached("http://b/two.mp3"));
        // The merge keeps the current map registered under current.dat, while other.dat is
        // unregistered, deleted and reported as not found.
        assertEquals(svc.cacheMap, AudioCacheService.getCacheMap("current.dat"));
        assertNull(AudioCacheService.getCacheMap("other.dat"));
        assertFalse(otherFile.exists());
        assertTrue(AudioCacheService.isNotFound(app, "other.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception
    {
        AudioCacheService svc = startCache();
        String url = base + "/old.mp3";
        svc.setCurrentFile("old.dat", false);
        runNext(AudioCacheLoader.class);
        command(svc, "DOWNLOAD", "FROM_URI", url);
        // The download intent is taken out of the queue rather than run, so the current file can
        // change before the downloader starts.
        Intent download = shadowOf(app).getNextStartedService();
        // The current file changes while the download runs.
        svc.setCurrentFile("new.dat", false);
        runNext(AudioCacheLoader.class);
        // Drops anything else queued so that the held intent is the next one runNext takes.
        shadowOf(app).clearStartedServices();
        app.startService(download);
        runNext(FileDownloader.class);

        // The finished download belongs to old.dat, so an AudioCacheUpdater is started for it,
        // keyed by the URL.
        Intent update = runNext(AudioCacheUpdater.class);

        assertEquals(url, update.getStringExtra(EXTRA + "KEY"));
        assertNotNull(last("DOWNLOADED"));
        // The new current map never learns of the item; only old.dat, read back from disk, records
        // it as downloaded.
        assertFalse(svc.hasItem(url));
        AudioCacheMap old = AudioCacheMap.read(app.getFileStreamPath("old.dat"), null);
        assertTrue(old.isCached(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, old.getStatus(url));
        assertTrue(new File(old.getItemPath(url)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void repeatDownloadOfPendingUrlCountsOnce()
    {
        AudioCacheService svc = startCache();
        String url = base + "/twice.mp3";
        command(svc, "DOWNLOAD", "FROM_URI", url);
        // The second DOWNLOAD arrives while the first is still pending, so only one downloader may
        // be queued.
        command(svc, "DOWNLOAD", "FROM_URI", url);

        runNext(FileDownloader.class);

        assertNull(shadowOf(app).getNextStartedService());
        // Counted twice, the one DOWNLOADED would leave the service in the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void foregroundLastsUntilEveryCountedDownloadEnds()
    {
        AudioCacheService svc = startCache();
        String song = base + "/cancelled.mp3";
        command(svc, "DOWNLOAD", "FROM_URI", song);
        // Two counted downloads: the song and an HTML page that will fail.
        command(svc, "DOWNLOAD", "FROM_URI", base + "/page.html");
        // The song's download was started first, so it is set aside here and runNext runs the
        // page's download.
        Intent songDownload = shadowOf(app).getNextStartedService();

        runNext(FileDownloader.class);
        assertNotNull(last("ERROR"));
        // The page's error ends one download, but the held song still counts, so the service stays
        // in the foreground.
        assertFalse(shadowOf(svc).isForegroundStopped());

        // An error for a URI this service never counted changes nothing.
        Intent foreign = new Intent("com.quavevia.developer.FileDownloader.broadcast.ERROR");
        foreign.putExtra(EXTRA + "FROM_URI", base + "/unknown.mp3");
        foreign.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.dat");
        broadcasts.sendBroadcast(foreign);
        idle();
        assertFalse(svc.hasItem(base + "/unknown.mp3"));
        assertFalse(shadowOf(svc).isForegroundStopped());

        // As the screen's Cancel Download does.
        Intent cancel = new Intent("com.quavevia.developer.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", song);
        // The cancel runs in its own FileDownloader before the held download does, so that
        // download ends as CANCELLED.
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        app.startService(songDownload);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.ItemStatus.CANCELLED, svc.getItem(song).status);
        assertFalse(new File(svc.getItemPath(song)).exists());
        // Both counted downloads have now ended, one by error and one by cancel, so the foreground
        // is released.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
