/*
 * Checks SetRingtoneService under Robolectric: an intent is built into the real service and run on
 * the test thread, and the receiver registered in setUp records every broadcast action in
 * received. The first test goes through the screen. It answers the screen's storage permission
 * request, then runs the SetRingtoneService intent the screen started, and checks the media store
 * entry behind the default notification sound. The second test starts the service by hand with an
 * asset item that cannot be opened, and checks that nothing is written.
 */
package com.quavevia.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Asset folder of the bundled playlist; the tests read track1.wav from it and pass it to the
     * service as the audio folder.
     */
    private static final String FOLDER = "Audio448682/playlist_874805_634419_448682";

    /**
     * Actions in delivery order; the tests compare it with a whole list, so an extra, missing or
     * repeated broadcast fails them.
     */
    private final List<String> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // A new broadcast manager: screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An IntentFilter matches only if it holds every category the intent carries, so adding
        // the default category lets broadcasts through with or without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent.getAction());
            }
        }, filter);
    }

    /** Builds the real service with the intent a caller started, runs it, delivers the broadcast. */
    private void run(Intent intent)
    {
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager.sendBroadcast queues delivery on the main looper, so without this
        // idle received would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does the system's part for the screen's started services: the playlist manager's intents
     * are run; the first intent for SetRingtoneService is returned (null when none was started).
     */
    private Intent nextRingtoneIntent()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Started intents come back oldest first; an intent for any other service is dropped,
        // neither run nor returned.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(SetRingtoneService.class.getName()))
            {
                // Any intents started after this one stay in the queue.
                return intent;
            }
            if (name.equals(Audio448682_PlaylistManager.class.getName()))
            {
                Robolectric.buildIntentService(Audio448682_PlaylistManager.class, intent).create().handleIntent();
            }
            // Delivers what the manager broadcast, so a service the screen starts in answer is
            // seen on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void grantedPermissionSetsBundledTrackAsNotificationSound() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService for AudioService gets this service's binder, so the screen
        // talks to a real service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Audio448682 screen = Robolectric.buildActivity(Audio448682.class).setup().get();
        // Null means the screen started no ringtone work on its own; the call also ran the
        // playlist manager, so the rows exist when row 0 is used below.
        assertNull(nextRingtoneIntent());
        // The row's context menu (switched off) stores row 0 before asking for the permission.
        ReflectionHelpers.setField(screen, "pendingPermPosition", 0);
        // A granted result for request code 2 makes the screen start SetRingtoneService for the
        // stored row.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run(nextRingtoneIntent());
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), received);

        // From Android 10 the media store picks the file's path in the public folder, so the
        // entry that is now the default sound says where the copy went.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null))
        {
            assertTrue(entry.moveToFirst());
            byte[] asset = app.getAssets().open(FOLDER + "/track1.wav").readAllBytes();
            // The file at the DATA path holds the bundled asset byte for byte.
            assertArrayEquals(asset, Files.readAllBytes(Paths.get(entry.getString(0))));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, entry.getString(1));
            assertEquals("First Tone", entry.getString(2));
            // IS_NOTIFICATION 1, IS_RINGTONE 0 and IS_PENDING 0: the entry is marked only as a
            // notification sound and is no longer pending.
            assertEquals(List.of(1, 0, 0), List.of(entry.getInt(3), entry.getInt(4), entry.getInt(5)));
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing()
    {
        // Only uri and type are set; the other fields keep the builder's defaults.
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "missing.wav";
        missing.type = AudioItem.TrackType.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, missing.build());
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        run(intent);

        try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            // No row at all: the failed copy leaves no half-made entry in the media store.
            assertEquals(0, entries.getCount());
        }
        // The alarm type was asked for, and its default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), received);
    }
}
