// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class HytaleServer {
    /** Shared scheduler for plugin tasks, on daemon threads. */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setName("server-scheduler-" + t.getId());
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() {}
}
