// Stand-in for the Paper API (org.bukkit.entity.Entity): an entity with a custom name, metadata keys and a data container.
package org.bukkit.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final int id;
    private final String customName;
    private final Set<String> metadata = ConcurrentHashMap.newKeySet();
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(int id, String customName) {
        this.id = id;
        this.customName = customName;
    }

    public int getEntityId() { return id; }
    public String getCustomName() { return customName; }
    public boolean hasMetadata(String key) { return metadata.contains(key); }
    public void setMetadata(String key) { metadata.add(key); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
}
