// Stand-in for the Paper API (org.bukkit.entity.Entity): an entity with metadata keys and a data container.
package org.bukkit.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final int id;
    private final Set<String> metadata = ConcurrentHashMap.newKeySet();
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(int id) { this.id = id; }

    public int getEntityId() { return id; }
    public boolean hasMetadata(String key) { return metadata.contains(key); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
}
