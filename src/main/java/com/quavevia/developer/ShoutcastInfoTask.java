/*
 * Builds a stream server's status-page URL, fetches that page on a background thread and parses
 * its comma-separated line into a ShoutcastInfo. doInBackground chains statusUrl, fetch and parse
 * and turns every failure into null. onPostExecute runs on the main thread and sends a non-null
 * result to onInfoReceived and null to onError. statusUrl and parse are static and can be used
 * without running the task.
 */
package com.quavevia.developer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page "7.html" (same scheme, host and port as the
 * stream) and parses it. Any failure, from a bad URL to an unreadable line, reports onError.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    interface Listener
    {
        void onInfoReceived(ShoutcastInfo info);

        void onError();
    }

    /**
     * Applies separately to connecting and to each blocking read, so a server that stalls fails
     * after fifteen seconds of silence, not fifteen seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The page is one short line; anything longer is cut, which then fails to parse only if the
     * numbers themselves were cut.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;

    ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        if (params == null || params.length == 0 || params[0] == null)
        {
            return null;
        }
        try
        {
            return parse(fetch(statusUrl(params[0])));
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught too: a non-HTTP scheme, for example, makes the cast to
            // HttpURLConnection fail, and that ends in onError instead of escaping doInBackground.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (listener == null)
        {
            return;
        }
        if (info != null)
        {
            listener.onInfoReceived(info);
        }
        else
        {
            listener.onError();
        }
    }

    /**
     * Example: "http://radio.example:8000/live" gives "http://radio.example:8000/7.html".
     */
    static URL statusUrl(String streamUrl) throws IOException
    {
        URL stream = new URL(streamUrl);
        // getPort() is -1 when the stream URL names no port, which keeps the status URL on the
        // scheme's default port; the stream's path and query are dropped.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /**
     * Only a 200 answer counts. The server sends its audio instead of the page unless the client
     * names itself as a browser.
     */
    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so the timeouts and User-Agent above must be set
            // before it.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("Status page answered " + code + ": " + url);
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try
            {
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read, so the page can pass the cap by up to
                // one 1024-char buffer: at 8000 chars one more read may bring it to 9024.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
                {
                    page.append(buffer, 0, count);
                }
            }
            finally
            {
                reader.close();
            }
            return page.toString();
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The line holds current listeners, stream status, peak listeners, max listeners, unique
     * listeners, bitrate and the song title, separated by commas, possibly wrapped in HTML tags.
     * Example: "<html><body>5,1,12,100,4,128,Song, Part 2</body></html>" gives 5 listeners,
     * online, and the title "Song, Part 2" (the title keeps its own commas). Null for fewer than
     * seven fields or a number that does not parse.
     */
    static ShoutcastInfo parse(String page)
    {
        if (page == null)
        {
            return null;
        }
        // Tags are stripped before splitting, so markup around the line never lands in a field;
        // text between angle brackets in the title is removed as well.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 stops splitting after the sixth comma, which is why the title keeps its own
        // commas.
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // &amp; is decoded last so that &amp;lt; becomes the literal text &lt; instead of being
        // decoded twice into <.
        String title = fields[6].trim()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
