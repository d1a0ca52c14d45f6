/*
 * Hands out unique notification ids, 1 then 2 and so on, from a thread-safe static counter.
 */
package com.calderix;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIDGenerator {
    private final static AtomicInteger notificationId = new AtomicInteger(0);

    public static int GenerateID() {
        return notificationId.incrementAndGet();
    }
}
