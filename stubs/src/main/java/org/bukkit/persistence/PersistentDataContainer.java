// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer): only its keys are kept.
package org.bukkit.persistence;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Set<NamespacedKey> keys = ConcurrentHashMap.newKeySet();

    public Set<NamespacedKey> getKeys() { return keys; }
}
