// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.config;

/** The proxy's configuration. */
public interface ProxyConfig {

    boolean isOnlineMode();
}
