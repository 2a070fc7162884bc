/*
 * Bukkit plugin entry point that builds the shared services, wires every listener and hook to
 * them, and exposes them through a static instance and getters. onEnable runs in a fixed order:
 * config and messages first, then the language store, the translation cache, and the engine with
 * its six providers, then the command, event listeners, packet hooks (only with ProtocolLib),
 * hologram hooks, placeholders and the velocity:multiplanet channel. reloadPlugin re-reads config
 * and messages, clears the packet hooks' caches and re-patches holograms, but keeps the same
 * engine, providers and language store. The Velocity channel sends PLAYER_CHANGED_LANG plus a
 * player name, and on RELOAD_PLAYER plus a name it reloads that player's language.
 */
package it.pelriza;

import eu.decentsoftware.holograms.api.DecentHologramsAPI;

import it.pelriza.commands.LanguageCommand;
import it.pelriza.database.LanguageManager;
import it.pelriza.guis.ConfirmGuiListener;
import it.pelriza.guis.LanguageGui;
import it.pelriza.hooks.analytics.AnalyticsClient;
import it.pelriza.hooks.holograms.DecentHologramsHook;
import it.pelriza.hooks.holograms.EntityNametagHook;
import it.pelriza.hooks.holograms.FancyHologramsHook;
import it.pelriza.hooks.holograms.HologramHook;
import it.pelriza.hooks.tab.TabHook;
import it.pelriza.listeners.ActionBarListener;
import it.pelriza.listeners.ChatTranslator;
import it.pelriza.listeners.GuiListener;
import it.pelriza.listeners.LangDetector;
import it.pelriza.listeners.TitlesListener;
import it.pelriza.packets.ChatPacketTranslator;
import it.pelriza.placeholders.MultiPlanetExpansion;
import it.pelriza.translation.TranslationEngine;
import it.pelriza.translation.cache.TranslationCache;
import it.pelriza.translation.providers.CustomTranslator;
import it.pelriza.translation.providers.GoogleFreeTranslator;
import it.pelriza.translation.providers.GoogleTranslator;
import it.pelriza.translation.providers.LibreTranslateFreeTranslator;
import it.pelriza.translation.providers.LibreTranslateTranslator;
import it.pelriza.translation.providers.MyMemoryTranslator;
import it.pelriza.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MultiPlanet extends JavaPlugin {

    /**
     * One name for both directions: it is registered as outgoing and incoming, used to send, and
     * compared against every received message.
     */
    private static final String CHANNEL = "velocity:multiplanet";
    /**
     * Null until onEnable runs; GoogleTranslator reads the API key through getInstance on every
     * call.
     */
    private static MultiPlanet instance;

    /**
     * Replaced on each loadMessages call, so getMessage sees edits after reloadPlugin.
     */
    private YamlConfiguration messages;
    private LanguageManager databaseManager;
    private TranslationCache translationCacheL3;
    private TranslationEngine translationEngine;
    private AnalyticsClient statsManager;
    /**
     * This field and the next three stay null when ProtocolLib is not enabled, which is why
     * reloadPlugin checks each one for null.
     */
    private GuiListener guiListener;
    private TitlesListener titlesListener;
    private ActionBarListener actionBarListener;
    private EntityNametagHook nametagHook;
    /**
     * Filled only in onEnable; patchHolograms asks each hook isAvailable before patching it.
     */
    private final List<HologramHook> hologramHooks = new ArrayList<>();

    @Override
    public void onEnable() {
        // Set before any component is built, so constructors that call getInstance get this
        // plugin.
        instance = this;
        // Writes the bundled config.yml only when none exists, so edited settings survive
        // restarts.
        saveDefaultConfig();
        // Loaded before the command and listeners exist, so getMessage never runs with messages
        // unset.
        loadMessages();

        databaseManager = new LanguageManager(this);
        translationCacheL3 = new TranslationCache(this);
        translationEngine = new TranslationEngine(this, translationCacheL3);
        // GoogleTranslator returns the text unchanged without translator.api-key, while
        // GoogleFreeTranslator needs no key.
        translationEngine.registerProvider(new GoogleTranslator());
        translationEngine.registerProvider(new GoogleFreeTranslator());
        translationEngine.registerProvider(new LibreTranslateTranslator());
        translationEngine.registerProvider(new LibreTranslateFreeTranslator());
        translationEngine.registerProvider(new MyMemoryTranslator());
        translationEngine.registerProvider(new CustomTranslator());
        statsManager = new AnalyticsClient(this, databaseManager);

        LanguageCommand command = new LanguageCommand(this);
        // "lang" must be declared in plugin.yml; otherwise getCommand returns null and this line
        // throws.
        getCommand("lang").setExecutor(command);
        getCommand("lang").setTabCompleter(command);

        PluginManager pm = getServer().getPluginManager();
        // The same LanguageGui object is registered as a listener and handed to LangDetector, so
        // both work on one GUI instance.
        LanguageGui languageGui = new LanguageGui(this, databaseManager);
        pm.registerEvents(languageGui, this);
        pm.registerEvents(new ConfirmGuiListener(this), this);
        pm.registerEvents(new LangDetector(this, databaseManager, languageGui), this);
        pm.registerEvents(new ChatTranslator(this, databaseManager), this);

        // All packet-level translation (GUIs, titles, action bar, chat packets, entity nametags)
        // depends on ProtocolLib and is off without it.
        if (pm.isPluginEnabled("ProtocolLib")) {
            guiListener = new GuiListener(this);
            titlesListener = new TitlesListener(this);
            actionBarListener = new ActionBarListener(this);
            new ChatPacketTranslator(this, databaseManager).registerListener();
            nametagHook = new EntityNametagHook(this);
            // Nametags are patched right away, unlike the hologram hooks, whose patch waits for
            // the first tick.
            nametagHook.patchAllHolograms();
        }

        // DecentHologramsAPI.get() is called only when DecentHolograms is enabled.
        if (pm.isPluginEnabled("DecentHolograms")) {
            hologramHooks.add(new DecentHologramsHook(this, DecentHologramsAPI.get().getHologramManager()));
        }
        // Added unconditionally; whether it patches anything is decided by its isAvailable when
        // patchHolograms runs.
        hologramHooks.add(new FancyHologramsHook(this));
        // Gli ologrammi vengono caricati all'avvio dei rispettivi plugin: la patch parte al primo tick
        getServer().getScheduler().runTask(this, this::patchHolograms);

        new TabHook(this, databaseManager).registerPlaceholders();
        if (pm.isPluginEnabled("PlaceholderAPI")) {
            new MultiPlanetExpansion(this, databaseManager).register();
        }

        // The outgoing registration must exist before notifyVelocityChange sends, because Bukkit
        // rejects a plugin message on a channel that is not registered.
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this::onPluginMessageReceived);
    }

    @Override
    public void onDisable() {
        // Null checks let onDisable run even when onEnable stopped before these were built.
        if (translationEngine != null) translationEngine.shutdown();
        if (databaseManager != null) databaseManager.close();
    }

    public static MultiPlanet getInstance() {
        return instance;
    }

    public static String colorize(String text) {
        return TextUtils.colorize(text);
    }

    private void loadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        // saveResource runs only when the file is missing, and false means it never overwrites, so
        // a server's edited messages.yml is kept.
        if (!file.exists()) saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getMessage(String key) {
        // A missing key returns the key itself, colorized; for example, getMessage("no-perm") with
        // no such entry gives "no-perm".
        return colorize(messages.getString(key, key));
    }

    /**
     * The engine, providers, cache and language store are not rebuilt; settings those objects read
     * per call, such as translator.api-key, still take effect.
     */
    public void reloadPlugin() {
        reloadConfig();
        loadMessages();
        if (guiListener != null) guiListener.clearCache();
        if (titlesListener != null) titlesListener.clearCache();
        if (actionBarListener != null) actionBarListener.clearCache();
        if (nametagHook != null) nametagHook.clearCache();
        patchHolograms();
    }

    private void patchHolograms() {
        for (HologramHook hook : hologramHooks) {
            if (hook.isAvailable()) hook.patchAllHolograms();
        }
    }

    public void logDebug(String message, String level) {
        // Read on every call, so toggling debug and reloading changes logging at once; output
        // looks like "[DEBUG/INFO] message".
        if (getConfig().getBoolean("debug", false)) {
            getLogger().info("[DEBUG/" + level + "] " + message);
        }
    }

    /**
     * The payload is two writeUTF strings in order, "PLAYER_CHANGED_LANG" then the player name,
     * and it is sent through that player's connection, so the player must be online.
     */
    public void notifyVelocityChange(Player player) {
        // Does nothing unless velocity-mode is true in config.
        if (!getConfig().getBoolean("velocity-mode", false)) return;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(bos)) {
            out.writeUTF("PLAYER_CHANGED_LANG");
            out.writeUTF(player.getName());
            player.sendPluginMessage(this, CHANNEL, bos.toByteArray());
        } catch (IOException e) {
            getLogger().warning("Impossibile notificare Velocity: " + e.getMessage());
        }
    }

    private void onPluginMessageReceived(String channel, Player carrier, byte[] message) {
        // Messages on any other channel are ignored before any bytes are read.
        if (!CHANNEL.equals(channel)) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            // Only RELOAD_PLAYER is acted on; any other command string is read and dropped.
            if ("RELOAD_PLAYER".equals(in.readUTF())) {
                databaseManager.loadLanguageAsync(Bukkit.getPlayerExact(in.readUTF()));
            }
        } catch (IOException e) {
            // A short or malformed payload makes readUTF throw an EOFException or another
            // IOException, which ends up here as a warning.
            getLogger().warning("Messaggio Velocity non valido: " + e.getMessage());
        }
    }

    public LanguageManager getDatabaseManager() {
        return databaseManager;
    }

    public AnalyticsClient getStatsManager() {
        return statsManager;
    }

    public TranslationEngine getTranslationEngine() {
        return translationEngine;
    }

    public TranslationCache getTranslationCacheL3() {
        return translationCacheL3;
    }
}
