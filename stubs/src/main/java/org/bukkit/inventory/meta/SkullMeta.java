// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta): a head with a profile (its texture).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
}
