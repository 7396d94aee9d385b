/*
 * Repeats an action on the main thread every interval until running is cleared.
 */
package com.quavevia.developer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running is set. The owner starts it by posting task and
 * setting running, and stops it by removing task and clearing running.
 */
public final class BlinkTimer
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500L;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable action)
    {
        this.task = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                // Checked after each run, so clearing running stops the loop once the current
                // action returns; interval is read again at every repost.
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
