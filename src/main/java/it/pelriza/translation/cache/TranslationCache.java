/*
 * Keeps translations in a concurrent map keyed by language pair and source text, loaded from
 * translations.json when constructed and written back whole after each change. clear() saves,
 * copies the file to translations-backup.json, then empties the map and saves again. recover()
 * merges the backup into the map and saves. Read and write failures are logged as warnings rather
 * than thrown.
 */
package it.pelriza.translation.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.pelriza.MultiPlanet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache persistente (L3) delle traduzioni: langPair:testo originale -> traduzione, salvata nella cartella del plugin.
 * clear() conserva una copia di backup che recover() ripristina.
 */
public class TranslationCache {

    private static final Gson GSON = new Gson();
    private final MultiPlanet plugin;
    private final File file;
    private final File backup;
    /**
     * The key is langPair, a colon, then the source text: ("it-en", "ciao mondo") is stored under
     * "it-en:ciao mondo". The concurrent map lets getTranslation read without taking the lock.
     */
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public TranslationCache(MultiPlanet plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "translations.json");
        this.backup = new File(plugin.getDataFolder(), "translations-backup.json");
        entries.putAll(read(file));
    }

    public String getTranslation(String langPair, String source) {
        return entries.get(langPair + ":" + source);
    }

    public void saveTranslation(String langPair, String source, String text) {
        entries.put(langPair + ":" + source, text);
        // Each put rewrites the whole file, so the file holds every entry in the map so far.
        save();
    }

    public synchronized void clear() {
        // Saving first makes the file match the map, so the backup copy holds every current entry;
        // if the copy fails, the map is still emptied.
        save();
        try {
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("Backup della cache non riuscito: " + e.getMessage());
        }
        entries.clear();
        save();
    }

    public synchronized void recover() {
        // Merges rather than replaces: entries added since clear() stay, and backup values win on
        // equal keys.
        entries.putAll(read(backup));
        save();
    }

    private Map<String, String> read(File source) {
        if (!source.exists()) return new HashMap<>();
        try {
            Map<String, String> loaded = GSON.fromJson(Files.readString(source.toPath(), StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
            // Gson returns null for a JSON null document, so an empty map is used then, just as
            // for a missing file.
            return loaded != null ? loaded : new HashMap<>();
        } catch (Exception e) {
            plugin.getLogger().warning("Cache delle traduzioni illeggibile (" + source.getName() + "): " + e.getMessage());
            return new HashMap<>();
        }
    }

    private synchronized void save() {
        try {
            plugin.getDataFolder().mkdirs();
            Files.writeString(file.toPath(), GSON.toJson(entries), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Salvataggio della cache non riuscito: " + e.getMessage());
        }
    }
}
