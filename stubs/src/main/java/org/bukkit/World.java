// Stand-in for the Paper API (org.bukkit.World): a world that only keeps its entities by id.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

public final class World {
    private final String name;
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Entity getEntity(int id) { return entities.get(id); }
    public Entity spawnEntity(String customName) {
        Entity e = new Entity(1000 + entities.size(), customName);
        entities.put(e.getEntityId(), e);
        return e;
    }
}
