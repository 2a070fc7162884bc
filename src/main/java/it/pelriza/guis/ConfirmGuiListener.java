/*
 * Handles clicks in the confirmation menu that ConfirmGui builds. It recognises the menu by a
 * title containing "Confirm:" and a top inventory with no holder, cancels every click there, and
 * recovers the language code from the title text. A click on the configured confirm slot saves the
 * language, records stats, calls notifyVelocityChange, closes the menu and sends a translated
 * confirmation once translation completes. A click on the cancel or head slot goes back to
 * LanguageGui.
 */
package it.pelriza.guis;

import it.pelriza.MultiPlanet;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class ConfirmGuiListener implements Listener {
    private final MultiPlanet plugin;

    public ConfirmGuiListener(MultiPlanet plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        String viewTitle = event.getView().getTitle();
        if (!viewTitle.contains("Confirm:")) return;
        // Both checks are needed: a holder-backed inventory whose title happens to contain the
        // word is left alone.
        if (event.getView().getTopInventory().getHolder() != null) return;

        // The click is cancelled before the code is validated, so it is blocked even in the
        // player's own lower inventory while the menu is open.
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        // Raw slots 0 to size-1 are the menu's own slots, which is how the config numbers them.
        // Lower-inventory raw slots start at size, so they never match an in-range button slot.
        int slot = event.getRawSlot();

        // The chosen language code follows the "Confirm: " prefix of the title
        String language = null;
        String clean = ChatColor.stripColor(viewTitle);
        if (clean.startsWith("Confirm: ")) {
            // 9 is the length of "Confirm: ". For example, "§8Confirm: ES" is stripped to
            // "Confirm: ES" and yields "es".
            language = clean.substring(9).trim().toLowerCase();
        }

        if (language == null || language.isEmpty()) return;
        // Only codes that have a lang-<code> section are acted on. Any other title returns here
        // before stats are touched.
        if (!plugin.getConfig().isConfigurationSection("guis.language.system-items.lang-" + language)) return;

        // These reads have no default, so a missing key gives 0.
        int confirmSlot = plugin.getConfig().getInt("guis.confirm.system-items.confirm-button.slot");
        int cancelSlot = plugin.getConfig().getInt("guis.confirm.system-items.cancel-button.slot");
        int targetHeadSlot = plugin.getConfig().getInt("guis.confirm.system-items.target-head.slot");

        // Every accepted click counts, including clicks on empty or decoration slots.
        if (plugin.getStatsManager() != null) {
            plugin.getStatsManager().recordClick(player.getUniqueId(), player.getName());
        }

        if (slot == confirmSlot) {
            plugin.getDatabaseManager().setLanguage(player.getUniqueId(), language);
            if (plugin.getStatsManager() != null) {
                plugin.getStatsManager().recordSwitch(player.getUniqueId(), player.getName());
            }

            plugin.notifyVelocityChange(player);

            player.closeInventory();
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            String prefix = plugin.getMessage("general.prefix");
            // Only "it" and "es" get their own display names; any other code is shown as English.
            String langName = language.equalsIgnoreCase("it") ? "Italiano" : (language.equalsIgnoreCase("es") ? "Español" : "English");
            
            String baseMsgEn = plugin.getMessage("language.updated").replace("%language%", langName);
            
            // The English message is translated from "en" into the chosen code. The future may
            // complete off the main thread, so runTask moves the reply back. The isOnline check
            // covers a player who left in the meantime.
            plugin.getTranslationEngine().translateWithStats("en", language, baseMsgEn, player.getUniqueId(), player.getName(), true).thenAccept(translated -> {
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        player.sendMessage("");
                        player.sendMessage(prefix + MultiPlanet.colorize(translated));
                        player.sendMessage("");
                    }
                });
            });
        } else if (slot == cancelSlot || slot == targetHeadSlot) {
            player.closeInventory();
            // A fresh LanguageGui is created only to open the selection menu again.
            new LanguageGui(plugin, plugin.getDatabaseManager()).open(player);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
    }

}
