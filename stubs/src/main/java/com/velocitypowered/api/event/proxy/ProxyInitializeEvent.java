// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
