// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.scheduler;

/** A task handed to the scheduler. */
public interface ScheduledTask {

    void cancel();
}
