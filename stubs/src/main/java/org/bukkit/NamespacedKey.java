// Stand-in for the Paper API (org.bukkit.NamespacedKey).
package org.bukkit;

public record NamespacedKey(String getNamespace, String getKey) {
}
