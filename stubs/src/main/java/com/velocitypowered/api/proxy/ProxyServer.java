// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import java.util.Collection;

/** The proxy, as plug-ins see it. */
public interface ProxyServer {

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();

    Collection<RegisteredServer> getAllServers();

    PluginManager getPluginManager();

    int getPlayerCount();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
