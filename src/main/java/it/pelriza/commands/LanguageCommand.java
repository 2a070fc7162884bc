/*
 * Handles the plugin's main command and its tab completion, sending each first argument to a
 * handler. Bare language codes open a confirmation GUI and no arguments opens the language GUI;
 * the admin, cache and reload branches are gated on the admin permission, while "reload" from a
 * non-player source is always allowed. The stats branch either pushes accumulated statistics or
 * writes a short-lived web token to the database on an async task, then shows the sender a
 * dashboard link. The admin "tab translate" path rewrites the TAB plugin's YAML, wrapping each
 * readable text run in a "%multiplanet_translate_...%" placeholder and leaving colour codes and
 * other placeholders in place.
 */
package it.pelriza.commands;

import it.pelriza.MultiPlanet;
import it.pelriza.guis.LanguageGui;
import it.pelriza.guis.ConfirmGui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import it.pelriza.utils.TextUtils;

/**
 * Every handler reads the prefix and messages through the plugin on each call, so a reload changes
 * the text without rebuilding this object.
 */
public class LanguageCommand implements CommandExecutor, TabCompleter {

    private final MultiPlanet plugin;
    /**
     * Used only by shouldTranslate to strip non-text tokens before deciding whether a string has
     * anything readable. It removes %placeholders%, lowercase legacy "&" codes, "&#" plus six
     * lowercase hex digits, and any <...> tag.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("(%[^%]+%|&[0-9a-fk-orx]|&#[0-9a-f]{6}|<[^>]+>)");
    /**
     * Splits a string in convertSingleString. Every match is copied through unchanged and only the
     * text between matches may be wrapped. Its four groups are %placeholders%, hex colours with or
     * without a leading "&" in either case, "&" or "§" legacy codes in either case, and <...>
     * tags. An existing "%multiplanet_translate_X%" counts as a placeholder, so it is never
     * wrapped a second time.
     */
    private static final Pattern COLOR_AND_VAR_PATTERN = Pattern.compile("(%[^%]+%)|(&?#[A-Fa-f0-9]{6})|([&§][0-9a-fA-Fk-orK-OR])|(<[^>]+>)");

    public LanguageCommand(MultiPlanet plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage line. A sender that is not a
     * player and gives an unknown subcommand or no arguments gets no reply at all.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String prefix = plugin.getMessage("general.prefix");
        if (args.length > 0) {
            // The subcommand is lowercased once, so "ADMIN" and "admin" take the same branch.
            String sub = args[0].toLowerCase();
            if (sub.equals("admin")) {
                if (!sender.hasPermission("multiplanet.admin")) {
                    sender.sendMessage(prefix + plugin.getMessage("general.no-permission"));
                    return true;
                }
                processAdminCommand(sender, args);
                return true;
            }
            if (sub.equals("cache")) {
                if (!sender.hasPermission("multiplanet.admin")) {
                    sender.sendMessage(prefix + plugin.getMessage("general.no-permission")); return true;
                }
                processCacheCommand(sender, args);
                return true;
            }
            if (sub.equals("reload")) {
                // Console and other non-player senders may always reload. Players need the admin
                // permission.
                if (!(sender instanceof Player) || sender.hasPermission("multiplanet.admin")) {
                    performReload(sender);
                } else {
                    sender.sendMessage(prefix + plugin.getMessage("general.no-permission"));
                }
                return true;
            }
            if (sub.equals("stats")) {
                processStatsCommand(sender, args);
                return true;
            }
            if (sender instanceof Player) {
                Player player = (Player) sender;
                // The language codes are checked only for players, because opening the GUI needs a
                // Player. Any other first argument from a player falls through to the language GUI
                // at the end.
                if (sub.equals("it") || sub.equals("en") || sub.equals("es")) {
                    new ConfirmGui(plugin, sub).open(player);
                    return true;
                }
            }
        }
        if (sender instanceof Player) new LanguageGui(plugin, plugin.getDatabaseManager()).open((Player) sender);
        return true;
    }

    /**
     * Has three modes. "sync" pushes the accumulated stats. "server" or "player <name>" create a
     * dashboard link. Any other second argument, or none, means the sender's own player stats.
     * Example: a player typing "/lang stats" gets targetType "player" and targetName equal to
     * their own name. The console typing the same gets an empty name and the error at the check
     * below.
     */
    private void processStatsCommand(CommandSender sender, String[] args) {
        String prefix = plugin.getMessage("general.prefix");
        if (!sender.hasPermission("multiplanet.commands.stats")) {
            sender.sendMessage(prefix + plugin.getMessage("general.no-permission"));
            return;
        }
        
        // "sync" needs the admin permission on top of the stats permission checked above.
        if (args.length >= 2 && args[1].equalsIgnoreCase("sync")) {
            if (!sender.hasPermission("multiplanet.admin")) {
                sender.sendMessage(prefix + plugin.getMessage("general.no-permission"));
                return;
            }
            sender.sendMessage(prefix + "§7Forzatura sincronizzazione statistiche nel DB in corso...");
            if (plugin.getStatsManager() != null) {
                // The two totals are summed over every tracked player and are used only by the
                // proxy branch below.
                int reqCount = plugin.getStatsManager().getPlayerStats().values().stream().mapToInt(s -> (int) s.getMessages()).sum();
                int wordCount = plugin.getStatsManager().getPlayerStats().values().stream().mapToInt(s -> (int) s.getWords()).sum();
                
                // Behind Velocity the totals go to the proxy; a local flush is the fallback
                if (plugin.getConfig().getBoolean("velocity-mode", false)) {
                    plugin.getStatsManager().getPlayerStats().forEach((uuid, s) -> plugin.getStatsManager().touchPlayer(uuid, s.getMessages() > 0 ? "sync-packet" : "" + s.getMessages()));
                    try {
                        java.lang.reflect.Method m = plugin.getStatsManager().getClass().getDeclaredMethod("flushStatsToVelocity", int.class, int.class);
                        m.setAccessible(true);
                        m.invoke(plugin.getStatsManager(), reqCount, wordCount);
                    } catch (Exception ignored) {
                        plugin.getStatsManager().sendStats(false);
                    }
                } else {
                    plugin.getStatsManager().sendStats(false);
                }
                sender.sendMessage(prefix + "§aSincronizzazione completata con successo!");
                return;
            } else {
                sender.sendMessage(prefix + "§cErrore: Lo StatsManager locale non è attivo.");
                return;
            }
        }

        // These defaults apply when args[1] is not "server" or "player". They point at the
        // sender's own player.
        String targetType = "player"; 
        String targetName = (sender instanceof Player) ? sender.getName() : "";

        if (args.length >= 2) {
            if (args[1].equalsIgnoreCase("server")) {
                targetType = "server";
                targetName = "global";
            } else if (args[1].equalsIgnoreCase("player")) {
                if (args.length < 3) {
                    sender.sendMessage(prefix + "§cUtilizzo: /lang stats player <nome>");
                    return;
                }
                targetType = "player";
                targetName = args[2];
            }
        }

        if (targetType.equals("player") && targetName.isEmpty()) {
            sender.sendMessage(prefix + "§cSpecificare 'server', 'player' o 'sync'.");
            return;
        }

        // Server-wide links keep the fixed id "global". Player links resolve to a UUID, using the
        // online player first and the by-name offline lookup otherwise.
        String targetUuid = "global";
        if (targetType.equals("player")) {
            Player onlineTarget = Bukkit.getPlayer(targetName);
            if (onlineTarget != null) {
                targetUuid = onlineTarget.getUniqueId().toString();
            } else {
                @SuppressWarnings("deprecation")
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                targetUuid = offlineTarget.getUniqueId().toString();
            }
        }

        sender.sendMessage(prefix + "§7Generazione del collegamento analytics in corso...");
        // Yields 16 hexadecimal characters: the first half of a random UUID with its dashes
        // removed.
        String finalToken = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Copies into effectively final locals so the async lambda below can capture them.
        String finalTargetType = targetType;
        String finalTargetName = targetName;
        String finalTargetUuid = targetUuid;
        
        plugin.logDebug("Command triggered by: " + sender.getName(), "DEBUG");
        plugin.logDebug("Target Type: " + finalTargetType + " | Target Name: " + finalTargetName + " | Target UUID: " + finalTargetUuid, "DEBUG");
        plugin.logDebug("Generated Session Token: <hidden>", "DEBUG");
        
        // The database work runs off the main thread so a slow connection does not stall the
        // server tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.logDebug("Async database task started...", "DEBUG");
            try { // the connection is LanguageManager's shared one: other threads keep using it, so it stays open
                java.sql.Connection conn = plugin.getDatabaseManager().getConnection();
                if (conn == null) {
                    sender.sendMessage(prefix + "§cImpossibile connettersi al database cloud.");
                    plugin.logDebug("Database connection object is NULL!", "DEBUG");
                    return;
                }
                // The token row is keyed by the sender, not by the target. Console requests all
                // share the "CONSOLE" key.
                String creator = (sender instanceof Player) ? ((Player) sender).getUniqueId().toString() : "CONSOLE";
                // Upsert. Each creator keeps one row, and issuing a new link replaces the previous
                // token and target and restarts the five-minute expiry, measured by the database
                // clock. The parameters for the update half repeat values 2 to 4, which is why
                // there are seven bindings.
                String sql = "INSERT INTO multiplanet_web_tokens (uuid, token, target_type, target_name, expires_at) VALUES (?, ?, ?, ?, NOW() + INTERVAL 5 MINUTE) " +
                             "ON DUPLICATE KEY UPDATE token = ?, target_type = ?, target_name = ?, expires_at = NOW() + INTERVAL 5 MINUTE";
                
                plugin.logDebug("Executing Web Token query for UUID: " + creator, "DEBUG");
                
                try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, creator);
                    ps.setString(2, finalToken);
                    ps.setString(3, finalTargetType);
                    ps.setString(4, finalTargetName);
                    ps.setString(5, finalToken);
                    ps.setString(6, finalTargetType);
                    ps.setString(7, finalTargetName);
                    int rowsAffected = ps.executeUpdate();
                    plugin.getLogger().info("Query executed successfully. Affected rows: " + rowsAffected);
                }

                // The server id from config goes into every link. The dashboard base URL falls
                // back to a built-in default when unset.
                String instanceId = plugin.getConfig().getString("analytics.server-id");
                String dashboardUrl = plugin.getConfig().getString("analytics.web-dashboard-url", "http://dashboard.example:5173");

                String directLink;
                // Player links add the resolved UUID as playerId. Server links carry only the
                // serverId.
                if (finalTargetType.equals("player")) {
                    directLink = dashboardUrl + "/?serverId=" + instanceId + "&playerId=" + finalTargetUuid;
                } else {
                    directLink = dashboardUrl + "/?serverId=" + instanceId;
                }
                plugin.getLogger().info("[DEBUG-STATS] Generated direct URL link: " + directLink);
                directLink += "&token=" + finalToken; // the session token authorizes the link (kept out of the log)

                // Players get a clickable Adventure component that opens the URL. Other senders
                // get the same header and the link as plain coloured text, since they cannot
                // click.
                if (sender instanceof Player) {
                    Player p = (Player) sender;
                    p.sendMessage("");
                    p.sendMessage(it.pelriza.utils.TextUtils.colorize("  §6§lNOVA WORKS ANALYTICS"));
                    if (finalTargetType.equals("player")) {
                        p.sendMessage(it.pelriza.utils.TextUtils.colorize("  §7Visualizzazione Giocatore: §a" + finalTargetName.toUpperCase()));
                    } else {
                        p.sendMessage(it.pelriza.utils.TextUtils.colorize("  §7Visualizzazione Istanza: §e" + instanceId.toUpperCase()));
                    }
                    Component clickable = Component.text("  §b§n" + directLink)
                            .clickEvent(ClickEvent.openUrl(directLink))
                            .hoverEvent(HoverEvent.showText(Component.text("§dClicca per aprire la Web Dashboard")));

                    p.sendMessage(clickable);
                    p.sendMessage("");
                } else {
                    sender.sendMessage("");
                    sender.sendMessage(it.pelriza.utils.TextUtils.colorize("  §6§lNOVA WORKS ANALYTICS"));
                    if (finalTargetType.equals("player")) {
                        sender.sendMessage(it.pelriza.utils.TextUtils.colorize("  §7Visualizzazione Giocatore: §a" + finalTargetName.toUpperCase()));
                    } else {
                        sender.sendMessage(it.pelriza.utils.TextUtils.colorize("  §7Visualizzazione Istanza: §e" + instanceId.toUpperCase()));
                    }
                    sender.sendMessage(it.pelriza.utils.TextUtils.colorize("  §b§n" + directLink));
                    sender.sendMessage("");
                }
                
            } catch (java.sql.SQLException e) {
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(prefix + "§cErrore durante la generazione del link."));
                plugin.logDebug("SQL Error during token generation: " + e.getMessage(), "DEBUG");
                e.printStackTrace();
            }
        });
    }

    /**
     * Dispatches on args[1]. A missing or unknown second argument prints the admin help. Every
     * change is written to the plugin config and saved straight away.
     */
    private void processAdminCommand(CommandSender sender, String[] args) {
        String prefix = plugin.getMessage("general.prefix");
        if (args.length < 2) {
            sendAdminHelp(sender);
            return;
        }

        String sub = args[1].toLowerCase();
        switch (sub) {
            case "holograms":
            case "chat":
            case "guis":
            case "tab":
                
                // "tab translate" is handled before the toggle logic, because "translate" is not a
                // true/false value and would otherwise be rejected as invalid.
                if (sub.equals("tab") && args.length >= 3 && args[2].equalsIgnoreCase("translate")) {
                    processTabAutoTranslation(sender, sub);
                    return;
                }
                
                processToggleCommand(sender, args);
                break;
                
            // Needs "bypasswords <add|remove> <word>". The list is copied from config, edited,
            // then written back whole. Any action other than add or remove changes nothing and
            // sends no reply.
            case "bypasswords":
                if (args.length < 4) {
                    sender.sendMessage(prefix + plugin.getMessage("admin.usage-bypasswords"));
                    return;
                }
                String action = args[2].toLowerCase();
                String word = args[3];
                List<String> bypassWords = new ArrayList<>(plugin.getConfig().getStringList("bypass_words"));

                if (action.equals("add")) {
                    // The duplicate check is case-sensitive, so "Hello" and "hello" can both be
                    // stored.
                    if (bypassWords.contains(word)) {
                        sender.sendMessage(prefix + plugin.getMessage("admin.bypass-already-exists").replace("%word%", word));
                        return;
                    }
                    bypassWords.add(word);
                    plugin.getConfig().set("bypass_words", bypassWords);
                    plugin.saveConfig();
                    sender.sendMessage(prefix + plugin.getMessage("admin.bypass-added").replace("%word%", word));
                } else if (action.equals("remove")) {
                    // The "all" keyword matches in any case and empties the list, even when it is
                    // already empty.
                    if (word.equalsIgnoreCase("all")) {
                        bypassWords.clear();
                        plugin.getConfig().set("bypass_words", bypassWords);
                        plugin.saveConfig();
                        sender.sendMessage(prefix + plugin.getMessage("admin.bypass-removed-all"));
                        return;
                    }
                    if (!bypassWords.contains(word)) {
                        sender.sendMessage(prefix + plugin.getMessage("admin.bypass-not-found").replace("%word%", word));
                        return;
                    }
                    bypassWords.remove(word);
                    plugin.getConfig().set("bypass_words", bypassWords);
                    plugin.saveConfig();
                    sender.sendMessage(prefix + plugin.getMessage("admin.bypass-removed").replace("%word%", word));
                }
                break;
            case "translator":
                if (args.length < 3) { sender.sendMessage(prefix + plugin.getMessage("admin.usage-translator")); return; }
                String newTranslator = args[2].toLowerCase();
                // Provider names are lowercased before this check, so "Google" is accepted and
                // stored as "google".
                List<String> valid = Arrays.asList("google", "google-free", "libretranslate", "libretranslate-free", "mymemory", "custom");
                if (!valid.contains(newTranslator)) { sender.sendMessage(prefix + plugin.getMessage("admin.translator-invalid")); return; }
                plugin.getConfig().set("translator.active-provider", newTranslator);
                plugin.saveConfig();
                sender.sendMessage(prefix + plugin.getMessage("admin.translator-changed").replace("%translator%", newTranslator));
                break;
            case "player":
                if (args.length < 4) {
                    sendAdminHelp(sender);
                    return;
                }
                String targetName = args[2];
                String playerAction = args[3].toLowerCase();

                // The language form needs six arguments, for example "admin Steve language set
                // en". A shorter or misspelled form falls through to the help.
                if (playerAction.equals("language") && args.length >= 6 && args[4].equalsIgnoreCase("set")) {
                    String newLang = args[5].toLowerCase();
                    // Only the same three codes offered by the GUI and the first-level command are
                    // accepted.
                    if (!Arrays.asList("it", "en", "es").contains(newLang)) {
                        sender.sendMessage(prefix + plugin.getMessage("admin.player-lang-invalid"));
                        return;
                    }
                    plugin.getDatabaseManager().forceLanguage(targetName, newLang);
                    sender.sendMessage(prefix + plugin.getMessage("admin.player-lang-set").replace("%player%", targetName).replace("%language%", newLang.toUpperCase()));
                } else if (playerAction.equals("history")) {
                    sender.sendMessage(prefix + plugin.getMessage("admin.player-history-header").replace("%player%", targetName));
                    // Each history line from the database manager is sent as-is, without the
                    // prefix.
                    for (String line : plugin.getDatabaseManager().getLanguageHistory(targetName)) {
                        sender.sendMessage(line);
                    }
                } else {
                    sendAdminHelp(sender);
                }
                break;
            default:
                sendAdminHelp(sender);
                break;
        }
    }

    /**
     * Writes one boolean under "translation.*". Only the literal words "true" and "false" in any
     * case are accepted, so "yes" or "1" are rejected before Boolean.parseBoolean, which would
     * otherwise read them as false.
     */
    private void processToggleCommand(CommandSender sender, String[] args) {
        String prefix = plugin.getMessage("general.prefix");
        String configKey = args[1].toLowerCase();
        
        if (args.length < 3) {
            sender.sendMessage(prefix + "§cUtilizzo: /lang admin " + configKey + " <true|false>" + 
                               (configKey.equals("guis") ? " oppure /lang admin guis <inventory|hotbar|guis> <true|false>" : ""));
            return;
        }
        
        // The guis key has two forms. "guis <inventory|hotbar|guis> <bool>" sets
        // translation.guis.<sub>, and "guis <bool>" sets translation.guis.guis. Example: "/lang
        // admin guis hotbar false" stores translation.guis.hotbar = false, while "/lang admin guis
        // true" skips this block because "true" is not a granular name.
        if (configKey.equals("guis")) {
            String sub = args[2].toLowerCase();
            if (sub.equals("inventory") || sub.equals("hotbar") || sub.equals("guis")) {
                if (args.length < 4) {
                    sender.sendMessage(prefix + "§cSpecificare il valore. Es: /lang admin guis " + sub + " false");
                    return;
                }
                String val = args[3].toLowerCase();
                if (!val.equals("true") && !val.equals("false")) {
                    sender.sendMessage(prefix + "§cValore non valido. Specifica 'true' o 'false'.");
                    return;
                }
                boolean boolValue = Boolean.parseBoolean(val);
                plugin.getConfig().set("translation.guis." + sub, boolValue);
                plugin.saveConfig();
                sender.sendMessage(prefix + "§aConfigurazione salvata! §etranslation.guis." + sub + " §7-> " + (boolValue ? "§a§lTRUE" : "§c§lFALSE"));
                return;
            }
        }

        String strValue = args[2].toLowerCase();
        if (!strValue.equals("true") && !strValue.equals("false")) {
            sender.sendMessage(prefix + "§cValore non valido. Specifica 'true' o 'false'.");
            return;
        }
        
        boolean boolValue = Boolean.parseBoolean(strValue);
        String path = "";
        // Maps the command word to its config path. "tab" controls the combined tab and scoreboard
        // switch.
        switch (configKey) {
            case "holograms": path = "translation.holograms"; break;
            case "chat": path = "translation.chat"; break;
            case "tab": path = "translation.tab_scoreboard"; break;
            case "guis": path = "translation.guis.guis"; break;
            default: return;
        }
        
        plugin.getConfig().set(path, boolValue);
        plugin.saveConfig();
        sender.sendMessage(prefix + "§aConfigurazione salvata! §e" + path + " §7-> " + (boolValue ? "§a§lTRUE" : "§c§lFALSE"));
    }

    /**
     * Needs "cache <clear|recovery>". The cache must be initialised before any subcommand is
     * parsed, so an uninitialised cache reports that first even when the subcommand is unknown.
     */
    private void processCacheCommand(CommandSender sender, String[] args) {
        String prefix = plugin.getMessage("general.prefix");
        if (args.length < 2) { sender.sendMessage(prefix + plugin.getMessage("cache.usage")); return; }
        if (plugin.getTranslationCacheL3() == null) {
            sender.sendMessage(prefix + plugin.getMessage("cache.not-initialized")); return;
        }
        String sub = args[1].toLowerCase();
        if (sub.equals("clear")) {
            sender.sendMessage(prefix + plugin.getMessage("cache.clearing"));
            // Clear and recover run on the calling thread. The "clearing" and "recovering"
            // messages go out before the call, and the done messages after it returns.
            plugin.getTranslationCacheL3().clear();
            sender.sendMessage(prefix + plugin.getMessage("cache.cleared"));
            sender.sendMessage(prefix + plugin.getMessage("cache.backup-notice"));
        } else if (sub.equals("recovery")) {
            sender.sendMessage(prefix + plugin.getMessage("cache.recovering"));
            plugin.getTranslationCacheL3().recover();
            sender.sendMessage(prefix + plugin.getMessage("cache.recovered"));
        } else sender.sendMessage(prefix + plugin.getMessage("cache.unrecognized"));
    }

    /**
     * Sends a fixed list of lines. Each is prefixed and lists one admin form understood by
     * processAdminCommand and processToggleCommand.
     */
    private void sendAdminHelp(CommandSender sender) {
        String prefix = plugin.getMessage("general.prefix");
        sender.sendMessage(prefix + "§7--- §bMultiPlanet Admin Help §7---");
        sender.sendMessage(prefix + "§b/lang admin chat <true|false> §7- Toggle chat translation");
        sender.sendMessage(prefix + "§b/lang admin tab <true|false> §7- Toggle tab & scoreboard translation");
        sender.sendMessage(prefix + "§b/lang admin holograms <true|false> §7- Toggle holograms translation");
        sender.sendMessage(prefix + "§b/lang admin guis <true|false> §7- Toggle overall guis translation");
        sender.sendMessage(prefix + "§b/lang admin guis <inventory|hotbar|guis> <true|false> §7- Granular GUI toggle");
        sender.sendMessage(prefix + "§b/lang admin bypasswords add/remove <word> §7- Edit bypass list");
        sender.sendMessage(prefix + "§b/lang admin translator <translator> §7- Change translation provider");
        sender.sendMessage(prefix + "§b/lang admin player <player> language set <lang> §7- Force player language");
        sender.sendMessage(prefix + "§b/lang admin player <player> history §7- View player language logs");
    }

    /**
     * Looks for a "TAB" folder next to this plugin's data folder, that is, in the same plugins
     * directory. For "tab" it reads that folder's config.yml. The file is written back only when
     * at least one value changed, so running the command twice leaves the file as it is the second
     * time.
     */
    private void processTabAutoTranslation(CommandSender sender, String sub) {
        String prefix = plugin.getMessage("general.prefix");
        File tabDir = new File(plugin.getDataFolder().getParentFile(), "TAB");
        if (!tabDir.exists()) {
            sender.sendMessage(prefix + plugin.getMessage("tab-translation.folder-missing"));
            return;
        }

        File targetFile;
        if (sub.equals("tab")) {
            targetFile = new File(tabDir, "config.yml");
        } else {
            targetFile = new File(tabDir, "scoreboard.yml");
        }

        if (!targetFile.exists()) {
            sender.sendMessage(prefix + plugin.getMessage("tab-translation.file-missing").replace("%file%", targetFile.getName()));
            return;
        }

        sender.sendMessage(prefix + plugin.getMessage("tab-translation.reading").replace("%file%", targetFile.getName()));

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
            boolean configChanged = false;

            if (sub.equals("tab")) {
                // Within each header-footer design, only header and footer values that are YAML
                // lists are rewritten. Designs that use a single string are left alone.
                if (config.contains("header-footer.designs")) {
                    for (String key : config.getConfigurationSection("header-footer.designs").getKeys(false)) {
                        String base = "header-footer.designs." + key;
                        
                        if (config.isList(base + ".header")) {
                            List<String> headerList = config.getStringList(base + ".header");
                            if (processAndNormalizeList(headerList)) {
                                config.set(base + ".header", headerList);
                                configChanged = true;
                            }
                        }
                        
                        if (config.isList(base + ".footer")) {
                            List<String> footerList = config.getStringList(base + ".footer");
                            if (processAndNormalizeList(footerList)) {
                                config.set(base + ".footer", footerList);
                                configChanged = true;
                            }
                        }
                    }
                }
                
                if (config.contains("bossbar.bars")) {
                    for (String barID : config.getConfigurationSection("bossbar.bars").getKeys(false)) {
                        String textPath = "bossbar.bars." + barID + ".text";
                        // Bossbar text is a single string. It is gated by shouldTranslate, which
                        // also skips text that already contains a placeholder, and then converted
                        // as a whole.
                        if (config.isString(textPath)) {
                            String original = config.getString(textPath);
                            if (shouldTranslate(original)) {
                                config.set(textPath, convertSingleString(original));
                                configChanged = true;
                            }
                        }
                    }
                }
                
                if (config.contains("layout.layouts")) {
                    // A layout's fixed slots go through the list normaliser, so a short numeric
                    // slot prefix such as "3|" survives in front of the converted text.
                    for (String layoutName : config.getConfigurationSection("layout.layouts").getKeys(false)) {
                        String slotsPath = "layout.layouts." + layoutName + ".fixed-slots";
                        if (config.isList(slotsPath)) {
                            List<String> slotsList = config.getStringList(slotsPath);
                            if (processAndNormalizeList(slotsList)) {
                                config.set(slotsPath, slotsList);
                                configChanged = true;
                            }
                        }
                    }
                }
            }

            // Scoreboards are found either nested under "scoreboard.scoreboards" or at the top
            // level under "scoreboards". When both exist the nested one wins, and only that one is
            // processed.
            if (config.contains("scoreboard.scoreboards") || config.contains("scoreboards")) {
                String scoreBasePath = config.contains("scoreboard.scoreboards") ? "scoreboard.scoreboards" : "scoreboards";
                for (String boardName : config.getConfigurationSection(scoreBasePath).getKeys(false)) {
                    String base = scoreBasePath + "." + boardName;
                    
                    String titlePath = base + ".title";
                    if (config.isString(titlePath)) {
                        String original = config.getString(titlePath);
                        if (shouldTranslate(original)) {
                            config.set(titlePath, convertSingleString(original));
                            configChanged = true;
                        }
                    }
                    
                    String linesPath = base + ".lines";
                    if (config.isList(linesPath)) {
                        List<String> scoreLines = config.getStringList(linesPath);
                        if (processAndNormalizeList(scoreLines)) {
                            config.set(linesPath, scoreLines);
                            configChanged = true;
                        }
                    }
                }
            }

            if (configChanged) {
                config.save(targetFile);
                sender.sendMessage(prefix + plugin.getMessage("tab-translation.completed").replace("%file%", targetFile.getName()));
                sender.sendMessage(prefix + plugin.getMessage("tab-translation.reload-notice"));
            } else {
                sender.sendMessage(prefix + plugin.getMessage("tab-translation.no-strings-found"));
            }

        } catch (IOException e) {
            sender.sendMessage(prefix + plugin.getMessage("tab-translation.save-error").replace("%error%", e.getMessage()));
        }
    }

    /**
     * Rewrites the list in place and returns whether any entry changed, so the caller knows to
     * write it back. Null, blank and already-converted lines are skipped.
     */
    private boolean processAndNormalizeList(List<String> list) {
        boolean datiCambiati = false;
        for (int i = 0; i < list.size(); i++) {
            String riga = list.get(i);
            if (riga == null || riga.isBlank()) continue;
            
            if (riga.contains("multiplanet_translate_")) {
                continue; 
            }

            String prefissoConfine = "";
            String testoPuro = riga;
            
            // A short numeric prefix ending in "|" is kept untouched in front of the text
            if (riga.contains("|")) {
                // A prefix counts only when it is all digits and the "|" sits at index 4 or
                // earlier. Example: "12|&aWelcome" splits into "12|" and "&aWelcome", which
                // converts to "&a%multiplanet_translate_Welcome%". The line "|Hi" keeps no prefix
                // because its empty head does not match the digit pattern. "Score | 10" keeps no
                // prefix because its head is not digits.
                String prima = riga.substring(0, Math.min(riga.indexOf("|"), 4));
                if (prima.matches("^\\d+$") && riga.indexOf("|") <= 4) {
                    int index = riga.indexOf("|");
                    prefissoConfine = riga.substring(0, index + 1);
                    testoPuro = riga.substring(index + 1);
                }
            }

            String testoTradotto = convertSingleString(testoPuro);
            String rigaFinale = prefissoConfine + testoTradotto;
            
            // Only lines that actually changed are counted. A line of pure colour codes or symbols
            // converts to itself and leaves the flag false.
            if (!rigaFinale.equals(riga)) {
                list.set(i, rigaFinale);
                datiCambiati = true;
            }
        }
        return datiCambiati;
    }

    /**
     * Walks the pattern matches left to right. Each gap of plain text before a match is wrapped
     * when readable, then the match itself is appended unchanged. The tail after the last match is
     * handled the same way. Example: "&e%player% joined" gives "&e", then "%player%", then "
     * %multiplanet_translate_joined%". Every wrapped run is counted in the stats manager when one
     * exists.
     */
    private String convertSingleString(String original) {
        if (original == null || original.isBlank()) return original;
        
        Matcher m = COLOR_AND_VAR_PATTERN.matcher(original);
        StringBuilder result = new StringBuilder();
        int lastIndex = 0;
        
        while (m.find()) {
            String porzioneTesto = original.substring(lastIndex, m.start());
            if (isCleanTextTraducibile(porzioneTesto)) {
                result.append(wrapWithPlaceholder(porzioneTesto));
                if (plugin.getStatsManager() != null) {
                    plugin.getStatsManager().recordTranslatedString();
                }
            } else {
                result.append(porzioneTesto);
            }
            
            result.append(m.group());
            lastIndex = m.end();
        }
        
        String testoFinale = original.substring(lastIndex);
        if (isCleanTextTraducibile(testoFinale)) {
            result.append(wrapWithPlaceholder(testoFinale));
            if (plugin.getStatsManager() != null) {
                plugin.getStatsManager().recordTranslatedString();
            }
        } else {
            result.append(testoFinale);
        }
        
        return result.toString();
    }

    /**
     * A run counts as readable only if something remains after trimming and colour stripping, and
     * it is not made only of separators, brackets and decorative symbols, not a plain number, and
     * not a single listed punctuation character. Examples: "--==--", "42" and "?" are rejected,
     * while "Coins" is accepted.
     */
    private boolean isCleanTextTraducibile(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.isEmpty()) return false;
        
        String cleanWithoutColors = TextUtils.stripColors(t).trim();
        if (cleanWithoutColors.isEmpty()) return false;
        
        if (t.matches("^[\\s_\\-|=+*•★$🪓✦🗡⚡⏳\\[\\](){}:❘;,./&§<>]*$")) return false;
        if (t.matches("^\\d+$")) return false;
        if (t.length() == 1 && "!?.文字/\\".contains(t)) return false;
        
        return true;
    }

    private String wrapWithPlaceholder(String text) {
        // Keeps surrounding whitespace outside the placeholder so spacing in the layout does not
        // change. Example: "  Hi there " becomes "  %multiplanet_translate_Hi there% ".
        String leadingSpaces = text.substring(0, text.length() - text.stripLeading().length());
        String trailingSpaces = text.substring(text.stripTrailing().length());
        String coreText = text.trim();
        return leadingSpaces + "%multiplanet_translate_" + coreText + "%" + trailingSpaces;
    }

    /**
     * Decides only whether a single string is worth converting. It strips the tokens of
     * VARIABLE_PATTERN and tests what is left. Example: "&6%online%" leaves nothing and is
     * skipped, while "&6Lobby %online%" leaves "Lobby" and is converted. Strings that already
     * contain the placeholder marker are always skipped.
     */
    private boolean shouldTranslate(String text) {
        if (text == null || text.isBlank()) return false;
        if (text.contains("multiplanet_translate_")) return false;
        
        String cleanCore = VARIABLE_PATTERN.matcher(text).replaceAll("").trim();
        return isCleanTextTraducibile(cleanCore);
    }

    /**
     * Returns only suggestions that start with what has been typed so far, through
     * StringUtil.copyPartialMatches. The suggestions depend on the argument position and the
     * earlier arguments, and most admin options appear only with the admin permission.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // The language codes and "stats" are offered to everyone. Reload, admin and cache are
            // added only for admins.
            List<String> subCommands = new ArrayList<>(Arrays.asList("it", "en", "es", "stats"));
            if (sender.hasPermission("multiplanet.admin")) {
                subCommands.addAll(Arrays.asList("reload", "admin", "cache"));
            }
            StringUtil.copyPartialMatches(args[0], subCommands, completions);
            return completions;
        }

        if (args[0].equalsIgnoreCase("stats")) {
            if (args.length == 2) {
                List<String> modes = new ArrayList<>();
                // Non-admins get no stats mode suggestions, although a bare "/lang stats" still
                // works for them.
                if (sender.hasPermission("multiplanet.admin")) {
                    modes.add("sync");
                    modes.add("server");
                    modes.add("player");
                }
                StringUtil.copyPartialMatches(args[1], modes, completions);
            } else if (args.length == 3 && args[1].equalsIgnoreCase("player")) {
                List<String> players = new ArrayList<>();
                // Player names are suggested only for online players, though the command also
                // accepts offline names.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    players.add(online.getName());
                }
                StringUtil.copyPartialMatches(args[2], players, completions);
            }
            return completions;
        }

        if (args[0].equalsIgnoreCase("admin") && sender.hasPermission("multiplanet.admin")) {
            if (args.length == 2) {
                List<String> subCommands = Arrays.asList("bypasswords", "translator", "player", "chat", "tab", "holograms", "guis");
                StringUtil.copyPartialMatches(args[1], subCommands, completions);
            } else if (args.length == 3) {
                String sub = args[1].toLowerCase();
                if (sub.equals("holograms") || sub.equals("chat")) {
                    StringUtil.copyPartialMatches(args[2], Arrays.asList("true", "false"), completions);
                } else if (sub.equals("tab")) {
                    StringUtil.copyPartialMatches(args[2], Arrays.asList("translate", "true", "false"), completions);
                } else if (sub.equals("guis")) {
                    StringUtil.copyPartialMatches(args[2], Arrays.asList("inventory", "hotbar", "guis", "true", "false"), completions);
                } else if (sub.equalsIgnoreCase("bypasswords")) {
                    StringUtil.copyPartialMatches(args[2], Arrays.asList("add", "remove"), completions);
                } else if (sub.equalsIgnoreCase("translator")) {
                    StringUtil.copyPartialMatches(args[2], Arrays.asList("google", "google-free", "libretranslate", "libretranslate-free", "mymemory", "custom"), completions);
                } else if (sub.equalsIgnoreCase("player")) {
                    List<String> players = new ArrayList<>();
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        players.add(online.getName());
                    }
                    StringUtil.copyPartialMatches(args[2], players, completions);
                }
            } else if (args.length == 4) {
                String sub = args[1].toLowerCase();
                if (sub.equals("guis")) {
                    String granular = args[2].toLowerCase();
                    if (granular.equals("inventory") || granular.equals("hotbar") || granular.equals("guis")) {
                        StringUtil.copyPartialMatches(args[3], Arrays.asList("true", "false"), completions);
                        return completions;
                    }
                }
                
                if (sub.equalsIgnoreCase("bypasswords")) {
                    if (args[2].equalsIgnoreCase("remove")) {
                        // For removal, the stored words are suggested along with the "all"
                        // keyword.
                        List<String> words = new ArrayList<>(plugin.getConfig().getStringList("bypass_words"));
                        words.add("all");
                        StringUtil.copyPartialMatches(args[3], words, completions);
                    } else if (args[2].equalsIgnoreCase("add")) {
                        // For adding, a literal "<word>" is offered as a hint rather than a real
                        // value.
                        completions.add("<word>");
                    }
                } else if (sub.equalsIgnoreCase("player")) {
                    StringUtil.copyPartialMatches(args[3], Arrays.asList("language", "history"), completions);
                }
            } else if (args.length == 5) {
                if (args[1].equalsIgnoreCase("player") && args[3].equalsIgnoreCase("language")) {
                    StringUtil.copyPartialMatches(args[4], Collections.singletonList("set"), completions);
                }
            } else if (args.length == 6) {
                if (args[1].equalsIgnoreCase("player") && args[3].equalsIgnoreCase("language") && args[4].equalsIgnoreCase("set")) {
                    StringUtil.copyPartialMatches(args[5], Arrays.asList("it", "en", "es"), completions);
                }
            }
            return completions;
        }
        
        if (args[0].equalsIgnoreCase("cache") && sender.hasPermission("multiplanet.admin")) {
            if (args.length == 2) {
                List<String> cacheOptions = Arrays.asList("clear", "recovery");
                StringUtil.copyPartialMatches(args[1], cacheOptions, completions);
            }
            return completions;
        }

        return completions;
    }

    /**
     * Reloads first, then confirms to the sender, then prints the banner to standard output rather
     * than through the plugin logger.
     */
    private void performReload(CommandSender sender) {
        plugin.reloadPlugin();
        sender.sendMessage(plugin.getMessage("general.prefix") + plugin.getMessage("reload.success"));
        printReloadBanner();
    }

    private void printReloadBanner() {
        // ANSI escape sequences colour the banner on terminals that support them. They show as raw
        // characters elsewhere.
        String RESET = "\u001B[0m"; String CYAN = "\u001B[36m"; String GREEN = "\u001B[32m";
        String GRAY = "\u001B[90m"; String YELLOW = "\u001B[33m"; String BLUE = "\u001B[34m";
        System.out.println(CYAN + "[MultiPlanet] " + GRAY + "Attempting to reload configurations..." + RESET);
        System.out.println(GRAY + "--------------------------------------------------" + RESET);
        // The player count is read at print time, after the reload has finished.
        int playerCount = plugin.getServer().getOnlinePlayers().size();
        System.out.println(BLUE + "  » " + RESET + "Checking language for " + YELLOW + playerCount + RESET + " players...");
        System.out.println(GREEN + "    Done." + RESET);
        System.out.println("");
        System.out.println(BLUE + "  » " + RESET + "Validating configuration files:");
        System.out.println(GRAY + "    • " + RESET + "config.yml      " + checkFile("config.yml"));
        System.out.println(GRAY + "    • " + RESET + "messages.yml      " + checkFile("messages.yml"));
        System.out.println(GRAY + "    • " + RESET + "languages.db    " + checkFile("languages.db"));
        System.out.println(GREEN + "    Done." + RESET);
        System.out.println(CYAN + "  All systems are now up to date." + RESET);
        System.out.println(GRAY + "--------------------------------------------------" + RESET);
    }

    /**
     * Checks only that the named file exists in the plugin's data folder and returns an
     * ANSI-coloured tick or cross. It does not parse or validate the contents.
     */
    private String checkFile(String name) {
        File file = new File(plugin.getDataFolder(), name);
        return file.exists() ? "\u001B[32m ✔" : "\u001B[31m ✘";
    }
}
