// Stand-in for the Paper API (org.bukkit.World): a world that only keeps its entities by id.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

public final class World {
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public Entity getEntity(int id) { return entities.get(id); }
    public Entity spawnEntity() {
        Entity e = new Entity(1000 + entities.size());
        entities.put(e.getEntityId(), e);
        return e;
    }
}
