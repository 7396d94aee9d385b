/*
 * Gives the cache services one request lifecycle. onStartCommand records each incoming request in
 * a waiting list, and first moves the service to the foreground when asked. The IntentService
 * worker then takes requests in order, drops each from the list and passes it to the subclass's
 * handle, which answers through reply. onDestroy answers whatever is still listed, so a caller
 * waiting on such a request hears CANCELLED instead of nothing. The waiting list is the only state
 * shared between the main thread and the worker, which is why every access locks it.
 */
package com.quavevia.developer;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the services that read and write cache files (AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater): requests run one at a time on the worker thread, each answer is a local
 * broadcast "com.quavevia.developer.NAME.broadcast.WHAT" carrying the request's extras, and a
 * request still waiting when the service is destroyed is answered CANCELLED.
 */
abstract class CacheFileService extends IntentService
{
    static final String EXTRA = "com.quavevia.developer.extra.";

    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Requests accepted but not yet taken by the worker; the main thread (start, destroy) and the
     * worker thread both touch it, always under its own lock.
     */
    private final List<Intent> waiting = new ArrayList<>();

    /**
     * foreground: the service is started with startForegroundService, so each start calls
     * startForeground.
     */
    CacheFileService(String name, boolean foreground)
    {
        super(name);
        this.broadcastPrefix = "com.quavevia.developer." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /**
     * Handles one request on the worker thread and answers it with reply().
     */
    abstract void handle(Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (this.foreground)
        {
            // Runs on every start, before the request is queued, so each startForegroundService
            // call is followed promptly by startForeground.
            goForeground();
        }
        if (intent != null)
        {
            synchronized (this.waiting)
            {
                this.waiting.add(intent);
            }
        }
        // The superclass queues the intent for the worker; recording it first means onDestroy
        // still sees it if the worker never reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            synchronized (this.waiting)
            {
                // Removed before handling, so onDestroy does not also answer CANCELLED for a
                // request already taken.
                this.waiting.remove(intent);
            }
            handle(intent);
        }
    }

    @Override
    public void onDestroy()
    {
        synchronized (this.waiting)
        {
            for (Intent request : this.waiting)
            {
                reply(request, "CANCELLED");
            }
            this.waiting.clear();
        }
        // Ends the foreground state and removes the notification posted by goForeground.
        stopForeground(true);
        super.onDestroy();
    }

    final void reply(Intent request, String what)
    {
        Intent intent = new Intent(this.broadcastPrefix + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so a receiver can match the answer to its request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Services started with startForegroundService must call startForeground: a quiet notification
     * on the cache's channel, removed in onDestroy.
     */
    private void goForeground()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The id comes from the class name, so each subclass has its own notification and repeated
        // starts reuse the same one; creating an existing channel again has no effect.
        startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }
}
