/*
 * Builds the language selection menu from the guis.language config section and handles clicks in
 * it. open places decoration items, three info items, and one player head each for the it, en and
 * es entries. Each head carries its language code in a trailing "Value:" lore line. The click
 * handler recognises the menu by its exact colorized title and a null holder, reads the code back
 * from the clicked head's lore, and opens ConfirmGui for that code.
 */
package it.pelriza.guis;

import static it.pelriza.MultiPlanet.colorize;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class LanguageGui implements Listener {

    private final MultiPlanet plugin;
    private final LanguageManager database;

    public LanguageGui(MultiPlanet plugin, LanguageManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    public void open(Player p) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("guis.language");
        if (section == null) return;

        String title = colorize(section.getString("title", "&8Select your Language"));
        int rows = section.getInt("rows", 6);
        // The default of 6 rows gives 54 slots, the largest chest size Bukkit accepts.
        int size = rows * 9;
        // The click handler relies on this null holder.
        Inventory i = Bukkit.createInventory(null, size, title);

        ConfigurationSection customItems = section.getConfigurationSection("custom-items");
        if (customItems != null) {
            for (String key : customItems.getKeys(false)) {
                ConfigurationSection item = customItems.getConfigurationSection(key);
                if (item == null) continue;
                Material mat = Material.matchMaterial(item.getString("material", "AIR"));
                // Entries with no material, an unknown name, or AIR are skipped along with all
                // their slots.
                if (mat == null || mat == Material.AIR) continue;
                
                ItemStack stack = createInfoItem(mat, colorize(item.getString("name", " ")), item.getStringList("lore"));
                for (int slot : item.getIntegerList("slots")) {
                    if (slot >= 0 && slot < size) i.setItem(slot, stack);
                }
            }
        }

        ConfigurationSection sys = section.getConfigurationSection("system-items");
        if (sys != null) {
            // Only these three info keys and the three lang-* keys below are read from
            // system-items; any other key there is ignored.
            for (String key : List.of("star-info", "what-is-this", "how-to-use")) {
                ConfigurationSection s = sys.getConfigurationSection(key);
                if (s != null) {
                    // The -1 default means an entry without a slot is not placed.
                    int slot = s.getInt("slot", -1);
                    // An unknown material name becomes null here and then STONE in createInfoItem.
                    Material mat = Material.matchMaterial(s.getString("material", "STONE"));
                    String name = colorize(s.getString("name", ""));
                    List<String> lore = s.getStringList("lore");
                    if (slot >= 0 && slot < size) i.setItem(slot, createInfoItem(mat, name, lore));
                }
            }

            // Only these three codes get heads. A lang-<code> section for any other code is not
            // shown, although ConfirmGuiListener would accept that code.
            setupLangHead(i, sys.getConfigurationSection("lang-it"), "it", size);
            setupLangHead(i, sys.getConfigurationSection("lang-en"), "en", size);
            setupLangHead(i, sys.getConfigurationSection("lang-es"), "es", size);
        }

        p.openInventory(i);
        p.playSound(p.getLocation(), Sound.BLOCK_CHEST_OPEN, 1f, 1.2f);
    }

    private void setupLangHead(Inventory i, ConfigurationSection s, String val, int size) {
        if (s == null) return;
        int slot = s.getInt("slot", -1);
        // No slot, a negative slot, or one at or past size means no head.
        if (slot < 0 || slot >= size) return;
        
        i.setItem(slot, langItem(
                colorize(s.getString("name", val.toUpperCase())),
                val,
                s.getString("texture", ""),
                s.getStringList("lore")
        ));
    }

    private ItemStack langItem(String name, String val, String texture, List<String> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta == null) return item;

        meta.setDisplayName(name);
        // Lore layout: a blank line, the colorized config lines, another blank line, then the
        // value line.
        List<String> fullLore = new ArrayList<>();
        fullLore.add("");
        for (String line : lore) {
            fullLore.add(colorize(line));
        }
        fullLore.add("");
        // The language code is read back from this line when the head is clicked
        fullLore.add("§8Value: §7" + val.toUpperCase());
        meta.setLore(fullLore);

        if (!texture.isEmpty()) {
            // A random-id profile carrying only the configured "textures" value gives the head its
            // skin. An empty texture leaves a plain head.
            PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), "");
            profile.setProperty(new ProfileProperty("textures", texture));
            meta.setPlayerProfile(profile);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same rules as in ConfirmGui: a null material becomes STONE, and an empty or null lore leaves
     * no lore.
     */
    private ItemStack createInfoItem(Material mat, String name, List<String> lore) {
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

    @EventHandler
    public void click(InventoryClickEvent e) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("guis.language");
        if (section == null) return;
        // The title is rebuilt from config on every click and must match exactly. A menu opened
        // under an older title is not recognised after the config changes.
        String title = colorize(section.getString("title", "&8Select your Language"));
        if (!e.getView().getTitle().equals(title)) return;
        if (e.getView().getTopInventory().getHolder() != null) return;
        
        // Cancelled for every slot in the view, including the player's own inventory, so nothing
        // can be taken out.
        e.setCancelled(true);

        ItemStack item = e.getCurrentItem();
        // Only heads trigger anything; other items are just blocked.
        if (item == null || item.getType() != Material.PLAYER_HEAD) return;
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return;

        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) return;
        
        String valueLine = null;
        for (String line : lore) {
            // The first line containing "Value: " wins, so a config lore line with that text would
            // be read instead of the generated one.
            if (line.contains("Value: ")) {
                valueLine = line;
                break;
            }
        }
        if (valueLine == null) return;

        String[] parts = valueLine.split("Value: ");
        if (parts.length < 2) return;
        // Example: "§8Value: §7ES" splits into "§8" and "§7ES", and stripping colour, trimming and
        // lower-casing gives "es".
        String value = ChatColor.stripColor(parts[1]).trim().toLowerCase();
        if (value.isEmpty()) return;

        Player p = (Player) e.getWhoClicked();
        // The menu is closed before ConfirmGui opens its own inventory.
        p.closeInventory();

        // The code is not checked here. ConfirmGuiListener checks it against the lang-<code>
        // sections when the confirm menu is clicked.
        new ConfirmGui(plugin, value).open(p);
    }
}
