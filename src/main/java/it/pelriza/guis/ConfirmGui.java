/*
 * Builds and opens a confirmation chest menu for switching a player to one chosen language code,
 * with its layout read from the guis.confirm config section. The constructor fixes the title once,
 * putting the upper-cased code into its %language% placeholder. open then creates an inventory
 * with no holder, places the configured decoration items, the star, confirm and cancel buttons and
 * a head describing the target language, and shows it with a sound. The head takes its skin
 * texture from the matching lang-<code> entry of the language menu config, so both menus read the
 * same data.
 */
package it.pelriza.guis;

import static it.pelriza.MultiPlanet.colorize;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import it.pelriza.MultiPlanet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ConfirmGui {
    private final MultiPlanet plugin;
    private final String language;
    /**
     * Stays fixed for this instance. ConfirmGuiListener recognises the menu by "Confirm:" in the
     * title and reads the code after "Confirm: ", so a configured title must keep that text just
     * before %language%.
     */
    private final String title;

    public ConfirmGui(MultiPlanet plugin, String language) {
        this.plugin = plugin;
        this.language = language;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("guis.confirm");
        // The default is used both when the whole section is missing and when only the title key
        // is absent.
        String rawTitle = section != null ? section.getString("title", "&8Confirm: %language%") : "&8Confirm: %language%";
        // For example, code "es" with the default title becomes "&8Confirm: ES" before colour
        // codes are applied.
        this.title = colorize(rawTitle.replace("%language%", language.toUpperCase()));
    }

    public final void open(Player p) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("guis.confirm");
        // Without the section nothing opens and no sound plays.
        if (section == null) return;
        
        int rows = section.getInt("rows", 3);
        // With the default of 3 rows this gives 27 slots, and every slot check below compares
        // against this size. Bukkit rejects chest sizes above 54, so rows must stay between 1 and
        // 6.
        int size = rows * 9;
        // A null holder is one of the two marks ConfirmGuiListener uses to tell this menu apart.
        Inventory i = Bukkit.createInventory(null, size, title);

        ConfigurationSection customItems = section.getConfigurationSection("custom-items");
        if (customItems != null) {
            for (String key : customItems.getKeys(false)) {
                ConfigurationSection item = customItems.getConfigurationSection(key);
                if (item == null) continue;
                Material mat = Material.matchMaterial(item.getString("material", "AIR"));
                // An entry without a material, with an unknown name, or with AIR is skipped
                // entirely, even if it lists slots.
                if (mat == null || mat == Material.AIR) continue;
                
                ItemStack stack = createItem(mat, colorize(item.getString("name", " ")), item.getStringList("lore"));
                // The same stack is placed in every listed slot, and slots outside 0 to size-1 are
                // dropped.
                for (int slot : item.getIntegerList("slots")) {
                    if (slot >= 0 && slot < size) i.setItem(slot, stack);
                }
            }
        }

        ConfigurationSection sys = section.getConfigurationSection("system-items");
        if (sys != null) {
            ConfigurationSection star = sys.getConfigurationSection("decor-star");
            // The slot is read twice with the same default. A slot at or past size skips the item.
            if (star != null && star.getInt("slot", 4) < size) {
                i.setItem(star.getInt("slot", 4), createItem(
                        Material.matchMaterial(star.getString("material", "NETHER_STAR")),
                        colorize(star.getString("name", "")),
                        star.getStringList("lore")
                ));
            }

            ConfigurationSection confirm = sys.getConfigurationSection("confirm-button");
            // ConfirmGuiListener compares clicks against this same slot key, so moving the button
            // in config also moves where clicks act.
            if (confirm != null && confirm.getInt("slot", 15) < size) {
                i.setItem(confirm.getInt("slot", 15), createItem(
                        Material.matchMaterial(confirm.getString("material", "LIME_STAINED_GLASS_PANE")),
                        colorize(confirm.getString("name", "")),
                        confirm.getStringList("lore")
                ));
            }

            ConfigurationSection cancel = sys.getConfigurationSection("cancel-button");
            if (cancel != null && cancel.getInt("slot", 11) < size) {
                i.setItem(cancel.getInt("slot", 11), createItem(
                        Material.matchMaterial(cancel.getString("material", "RED_STAINED_GLASS_PANE")),
                        colorize(cancel.getString("name", "")),
                        cancel.getStringList("lore")
                ));
            }

            ConfigurationSection targetHead = sys.getConfigurationSection("target-head");
            if (targetHead != null) {
                // Defaults to the centre slot of the default 3-row menu.
                int slot = targetHead.getInt("slot", 13);
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                if (meta != null) {
                    // The head's name and lore are fixed text. Only its slot and texture come from
                    // config.
                    meta.setDisplayName(colorize("&e&lTarget Language: &6" + language.toUpperCase()));
                    List<String> lore = new ArrayList<>();
                    lore.add("");
                    lore.add(colorize("&7You are about to change your"));
                    lore.add(colorize("&7global language to &f" + language.toUpperCase() + "&7."));
                    lore.add("");
                    lore.add(colorize("&8ID: " + language.toLowerCase()));
                    meta.setLore(lore);
                    
                    // Reuse the head texture configured for this language in the language menu
                    String texture = "";
                    // Looks up guis.language.system-items.lang-<code>.texture, for example lang-es
                    // for "es".
                    ConfigurationSection langSection = plugin.getConfig().getConfigurationSection("guis.language.system-items");
                    if (langSection != null) {
                        ConfigurationSection lang = langSection.getConfigurationSection("lang-" + language.toLowerCase());
                        if (lang != null) texture = lang.getString("texture", "");
                    }
                    
                    // If no texture is found, the head stays a plain player head.
                    if (!texture.isEmpty()) {
                        // A fresh profile with a random id carries only the "textures" property,
                        // set to the configured value exactly as written.
                        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), "");
                        profile.setProperty(new ProfileProperty("textures", texture));
                        meta.setPlayerProfile(profile);
                    }
                    head.setItemMeta(meta);
                }
                // The head is built even when its slot is too large, and is then left out.
                if (slot < size) i.setItem(slot, head);
            }
        }

        p.openInventory(i);
        p.playSound(p.getLocation(), Sound.BLOCK_CHEST_OPEN, 1f, 1.5f);
    }

    /**
     * Shared builder for plain items. A null material becomes STONE, a missing meta returns the
     * bare stack, and an empty or null lore leaves the item with no lore. The name is set as
     * given, so callers colorize it first.
     */
    private static ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat != null ? mat : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(name);
        if (lore != null && !lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(colorize(line));
            }
            meta.setLore(coloredLore);
        }
        item.setItemMeta(meta);
        return item;
    }
}
