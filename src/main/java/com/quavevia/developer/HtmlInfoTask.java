package com.quavevia.developer;

/**
 * Holds the listener type of a stream status lookup that reports the received page on failure.
 * The screen's own lookups use ShoutcastInfoTask; this type is kept for the callback copy that
 * records the failed page.
 */
final class HtmlInfoTask
{
    /**
     * onError receives the text that was read (possibly null) and a negative code saying why it
     * was refused.
     */
    interface Listener
    {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private HtmlInfoTask()
    {
    }
}
