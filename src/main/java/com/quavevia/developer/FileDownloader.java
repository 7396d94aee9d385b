/*
 * Downloads each request on the IntentService worker: it validates the request, checks it against
 * the shared cancel table and fetches it into a temporary file with throttled progress broadcasts.
 * It then verifies the length and moves the file into place. Cancels skip the queue because
 * onStartCommand records them on the main thread, and the worker polls that table before starting
 * and after every buffer, so a cancel takes effect during a transfer. Every outcome goes out
 * through echo, which copies the request's identifying extras onto the broadcast.
 */
package com.quavevia.developer;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE) or
 * CANCELLED. Every broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. The bytes go to a ".part" file that is renamed to TO_PATH once complete, so
 * TO_PATH only ever holds a whole file.
 * The CANCEL action is handled as soon as it arrives: it stops the running download of FROM_URI
 * and any queued one requested before it (TIMESTAMP).
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.quavevia.developer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quavevia.developer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quavevia.developer.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, measured on the elapsed-realtime clock.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * URI -> time of the latest cancel request for it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
            {
                // Runs on the main thread while the worker may be mid-download, hence the
                // concurrent map; each URI keeps only the last cancel received. Without TIMESTAMP
                // the cancel is stamped now, so it covers every request for that URI stamped at or
                // before this moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is queued too (and ignored there), so the service stops only once idle.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancels were already applied in onStartCommand; here they only take up a queue slot.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP is stamped when the worker reaches it, so only cancels
        // recorded after that moment can stop it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
        {
            // A missing source or target is answered with ERROR rather than dropped, so the sender
            // still hears back.
            sendError(intent, "Nothing to download");
            return;
        }
        // Example: after a cancel stamped 1200, a request stamped 1000 is answered CANCELLED,
        // while a request stamped 1500 for the same URI still runs.
        if (isCancelled(fromUri, timestamp))
        {
            send(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is a finished download.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            send(intent, "DOWNLOADED");
            return;
        }
        // Sent only after the checks above, so a request they settle never produces DOWNLOADING.
        send(intent, "DOWNLOADING");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            File folder = target.getParentFile();
            if (folder != null)
            {
                // A folder that cannot be created shows up later as an IOException when the part
                // file is opened, and the catch reports it.
                folder.mkdirs();
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https hop returns a 3xx, which the status check below turns into ERROR.
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 ends as ERROR before any file is created.
            if (code < 200 || code >= 300)
            {
                sendError(intent, "HTTP " + code + " from " + fromUri);
                return;
            }
            String type = connection.getContentType();
            if (type != null)
            {
                // Parameters are dropped and the type lower-cased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; the refused list must therefore hold lower-case bare
                // types.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type))
                {
                    sendError(intent, "Unacceptable content type " + type + " from " + fromUri);
                    return;
                }
            }
            // -1 when the server sends no length; the checks below treat a negative total as
            // unknown.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    // Checked before each buffer is written, so a cancel stops the transfer within
                    // one read; after the break, try-with-resources closes both streams.
                    if (isCancelled(fromUri, timestamp))
                    {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // lastReport starts at 0, so the first buffer is always reported; after that,
                    // a buffer 100 ms after the last report is skipped and one 260 ms after it is
                    // reported.
                    if (lastReport == 0 || now - lastReport >= PROGRESS_INTERVAL_MS)
                    {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the streams close, which also catches a cancel that came during
            // the last read; the partial file is removed so nothing half-written remains.
            if (isCancelled(fromUri, timestamp))
            {
                part.delete();
                send(intent, "CANCELLED");
                return;
            }
            // With a known length, a body that is shorter or longer counts as failure; with an
            // unknown length (-1), whatever arrived is accepted.
            if (total >= 0 && done != total)
            {
                part.delete();
                sendError(intent, "Incomplete download of " + fromUri);
                return;
            }
            // A final PROGRESS always goes out with done equal to total, using the byte count as
            // total when the length was unknown.
            sendProgress(intent, done, total >= 0 ? total : done);
            // An existing target, normally there only with OVERWRITE, is deleted first so the
            // rename lands on a free name; any failure here discards the part file.
            if ((target.exists() && !target.delete()) || !part.renameTo(target))
            {
                part.delete();
                sendError(intent, "Unable to write " + toPath);
                return;
            }
            send(intent, "DOWNLOADED");
        }
        catch (IOException | RuntimeException e)
        {
            // IOExceptions (including a malformed URL) and runtime failures (such as a non-HTTP
            // URL failing the cast) end the same way. The part file is removed, and the message,
            // or the exception's text when it has none, goes out as ERROR.
            part.delete();
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every exit path, including the early returns after a bad status or a
                // refused type.
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel applies to requests stamped at or before it; equal times count as cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void sendProgress(Intent request, long done, long total)
    {
        Intent intent = echo(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message)
    {
        Intent intent = echo(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(Intent request, String what)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(echo(request, what));
    }

    /**
     * Copies only the identifying extras: AUTOPLAY defaults to false, and AUTOPLAY_INTENT is
     * copied only when the request carries one.
     */
    private static Intent echo(Intent request, String what)
    {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
        {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
