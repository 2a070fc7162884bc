// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** What velocity-plugin.json says about a plug-in. */
public interface PluginDescription {

    Optional<String> getVersion();
}
