// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/** Runs plug-in tasks off the network threads. */
public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    /** Without delay or repeat, the task runs once, at once. */
    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
