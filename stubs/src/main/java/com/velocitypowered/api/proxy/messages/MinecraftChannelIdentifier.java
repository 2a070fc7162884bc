// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.messages;

import java.util.Objects;
import java.util.regex.Pattern;

/** A modern "namespace:name" channel. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private static final Pattern VALID = Pattern.compile("[a-z0-9/\\-_]*");

    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Parses "namespace:name". */
    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Identifier does not contain a colon.");
        }
        String namespace = identifier.substring(0, colon);
        String name = identifier.substring(colon + 1);
        if (namespace.isEmpty() || name.isEmpty()
                || !VALID.matcher(namespace).matches() || !VALID.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid channel identifier: " + identifier);
        }
        return new MinecraftChannelIdentifier(namespace, name);
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier other
                && namespace.equals(other.namespace) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }

    @Override
    public String toString() {
        return getId() + " (modern)";
    }
}
