// Stand-in for the Paper API (com.destroystokyo.paper.profile.PlayerProfile).
package com.destroystokyo.paper.profile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new ConcurrentHashMap<>();

    /**
     * Paper's PlayerProfile is an interface, made through Bukkit.createProfile.
     */
    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }
}
