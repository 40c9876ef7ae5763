/*
 * Hands out increasing int request codes from one shared atomic counter that starts at the current
 * time in seconds.
 */
package com.mivorio.dev28487.app291093;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes, not repeated after a restart since they start from the time. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        // Atomic, so threads calling at the same moment each get a distinct value.
        return NEXT.getAndIncrement();
    }
}
