package com.quavevia.developer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for as long as the process lives, such as PendingIntent request
 * codes.
 */
public final class IdGenerator
{
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        return next.getAndIncrement();
    }
}
