package it.pelriza.translation;

import it.pelriza.translation.cache.TranslationCache;
import it.pelriza.MultiPlanet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * Multi-Provider Translation Engine and Memory Cache.
 */
public class TranslationEngine {

    private final MultiPlanet plugin;
    private volatile boolean shutdown = false;

    // Registry of available translation providers
    private final Map<String, TranslationProvider> providers = new LinkedHashMap<>();

    // Local L1 cache (session memory) for ultra-fast responses
    private final Map<String, Map<String, String>> langPairCache = new ConcurrentHashMap<>();

    // Single-thread workers for async translations, used round-robin
    private final ExecutorService[] workers = new ExecutorService[3]; // 3 separate workers
    private final AtomicInteger workerIndex = new AtomicInteger(0);
    private final AtomicInteger translatedCount = new AtomicInteger(0);

    // Quick answers to common short replies to avoid API calls
    private static final Map<String, String> SHORT_ANSWERS = Map.of(
        "si", "yes",
        "no", "no",
        "ok", "ok",
        "ah", "ah"
    );

    private final Map<String, String> memoryCache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<String>> pendingRequests = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cacheCleaner;
    private final TranslationCache translationCache;

    public TranslationEngine(MultiPlanet plugin, TranslationCache cache) {
        this.plugin = plugin;
        this.translationCache = cache;

        // Inizializza workers separati
        int workerCount = workers.length;
        for (int i = 0; i < workerCount; i++) {
            final int workerId = i;
            workers[i] = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "MultiPlanet-Worker-" + workerId);
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1); // Bassa priorità
                return t;
            });
        }

        // Cleaner thread per cache L1
        cacheCleaner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MultiPlanet-CacheCleaner");
            t.setDaemon(true);
            return t;
        });
        cacheCleaner.scheduleAtFixedRate(() -> {
            try {
                // Pulisci cache L1 se troppo grande
                if (memoryCache.size() > 1000) {
                    int toRemove = memoryCache.size() - 800;
                    int removed = 0;
                    var iterator = memoryCache.keySet().iterator();
                    while (iterator.hasNext() && removed < toRemove) {
                        iterator.next();
                        iterator.remove();
                        removed++;
                    }
                    if (removed > 0) {
                        plugin.logDebug("Cache L1 cleanup: removed " + removed + " entries", "DEBUG");
                    }
                }
                // langPairCache copia la cache persistente: svuotala quando cresce troppo
                if (langPairCache.values().stream().mapToInt(Map::size).sum() > 1000) langPairCache.clear();

                // Pulisci richieste pending completate
                pendingRequests.entrySet().removeIf(entry ->
                    entry.getValue().isDone() ||
                    entry.getValue().isCancelled() ||
                    entry.getValue().isCompletedExceptionally()
                );
            } catch (Exception ignored) {
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * Entry point for translation without player statistics.
     */
    public final CompletableFuture<String> translate(String source, String target, String text) {
        return translateWithStats(source, target, text, null, null, false);
    }

    /**
     * Entry point for translation with optional user statistics and player name.
     */
    public final CompletableFuture<String> translateWithStats(String source, String target, String text, UUID playerId, String playerName, boolean forceIncrement) {
        if (shutdown || plugin == null || !plugin.isEnabled()) {
            return CompletableFuture.completedFuture(text);
        }

        String sFrom = source != null ? source.trim().toLowerCase() : "it";
        String sTo = target != null ? target.trim().toLowerCase() : "en";
        
        // Se sorgente e destinazione sono uguali, salta le API e ritorna il testo in uscita
        if (sFrom.equalsIgnoreCase(sTo)) {
            return CompletableFuture.completedFuture(text);
        }

        // --- Gestione Parole di Bypass (Traduzioni Fisse - Per-Word Whitelist) ---
        List<String> bypassWords = plugin.getConfig().getStringList("bypass_words");
        List<String> activeReplacements = new ArrayList<>();

        String modifiedText = text;
        if (bypassWords != null && !bypassWords.isEmpty()) {
            // Costruiamo una regex globale con tutte le parole bypass da escludere (Word Boundary)
            StringBuilder regexBuilder = new StringBuilder("(?i)\\b(");
            for (int i = 0; i < bypassWords.size(); i++) {
                regexBuilder.append(java.util.regex.Pattern.quote(bypassWords.get(i)));
                if (i < bypassWords.size() - 1) {
                    regexBuilder.append("|");
                }
            }
            regexBuilder.append(")\\b");
            Matcher matcher = java.util.regex.Pattern.compile(regexBuilder.toString()).matcher(text);
            StringBuffer sb = new StringBuffer();
            int index = 0;
            while (matcher.find()) {
                String originalWord = matcher.group();
                activeReplacements.add(originalWord);
                // Mettiamo un tag fittizio corto per non confondere l'algoritmo e restando identico prima e dopo la traduzione
                matcher.appendReplacement(sb, "%%B_" + index + "%%");
                index++;

                if (plugin.getStatsManager() != null) {
                    plugin.getStatsManager().recordBypassWord();
                }
            }
            matcher.appendTail(sb);
            modifiedText = sb.toString();
        }

        final String finalModifiedText = modifiedText;

        String normalizedText = modifiedText.trim().toLowerCase().replaceAll("[\\?\\!\\.\\,\\s]", "");
        if (SHORT_ANSWERS.containsKey(normalizedText) && sTo.equals("en")) {
            String answer = SHORT_ANSWERS.get(normalizedText);
            // Se ha il punto di domanda o esclamativo, conservalo
            String suffix = modifiedText.contains("?") ? "?" : (modifiedText.contains("!") ? "!" : "");
            String finalAnswer = restorePlaceholders(answer + suffix, activeReplacements);
            
            if (playerId != null && plugin.getStatsManager() != null) {
                plugin.getStatsManager().recordPlayerTranslation(playerId, playerName, text, sTo, forceIncrement, text.length());
            }
            
            // Traduzione istantanea simulata in statistiche come HIT della Cache L1
            if (plugin.getStatsManager() != null) {
                plugin.getStatsManager().recordCacheLookup(true);
            }

            return CompletableFuture.completedFuture(finalAnswer);
        }

        // Chiave <sorgente>-<destinazione>:<testo> (il testo intero: due testi con lo stesso hashCode non si scambiano la traduzione)
        String langPair = sFrom + "-" + sTo;
        String memoryKey = langPair + ":" + finalModifiedText;

        // 1. Cerca nella cache memoria L1 (ultra-veloce, no sync)
        if (memoryCache.containsKey(memoryKey)) {
            if (plugin.getStatsManager() != null) plugin.getStatsManager().recordCacheLookup(true);
            String cachedTranslation = memoryCache.get(memoryKey);
            String finalCached = restorePlaceholders(cachedTranslation, activeReplacements);
            if (playerId != null && plugin.getStatsManager() != null) plugin.getStatsManager().recordPlayerTranslation(playerId, playerName, text, sTo, forceIncrement, text.length());

            return CompletableFuture.completedFuture(finalCached);
        }

        // 2. Cerca nella cache langPairCache
        Map<String, String> langCache = langPairCache.get(langPair);
        if (langCache != null && langCache.containsKey(finalModifiedText)) {
            String cachedTranslation = langCache.get(finalModifiedText);
            memoryCache.put(memoryKey, cachedTranslation);

            if (plugin.getStatsManager() != null) {
                plugin.getStatsManager().recordCacheLookup(true);
            }
            if (playerId != null && plugin.getStatsManager() != null) plugin.getStatsManager().recordPlayerTranslation(playerId, playerName, text, sTo, forceIncrement, text.length());

            String finalCached = restorePlaceholders(cachedTranslation, activeReplacements);

            return CompletableFuture.completedFuture(finalCached);
        }

        // 3. Cerca nella cache persistente
        String storedTranslation = translationCache.getTranslation(langPair, finalModifiedText);
        if (storedTranslation != null) {
            langPairCache.computeIfAbsent(langPair, k -> new ConcurrentHashMap<>()).put(finalModifiedText, storedTranslation);
            memoryCache.put(memoryKey, storedTranslation);

            if (plugin.getStatsManager() != null) {
                plugin.getStatsManager().recordCacheLookup(true);
            }
            if (playerId != null && plugin.getStatsManager() != null) plugin.getStatsManager().recordPlayerTranslation(playerId, playerName, text, sTo, forceIncrement, text.length());

            String finalCached = restorePlaceholders(storedTranslation, activeReplacements);

            return CompletableFuture.completedFuture(finalCached);
        }

        // 4. Registra Miss della Cache (avvio API di rete)
        if (plugin.getStatsManager() != null) {
            plugin.getStatsManager().recordCacheLookup(false);
        }

        // Prevent parallel requests for same translation
        CompletableFuture<String> existing = pendingRequests.get(memoryKey);
        if (existing != null && !existing.isDone()) {
            if (playerId != null && plugin.getStatsManager() != null) plugin.getStatsManager().recordPlayerTranslation(playerId, playerName, text, sTo, forceIncrement, text.length());
            return existing.thenApply(t -> restorePlaceholders(t, activeReplacements));
        }

        // Scarica su uno dei thread pool dedicati round-robin
        CompletableFuture<String> newFuture = CompletableFuture.supplyAsync(() -> {
            if (shutdown || !plugin.isEnabled()) {
                return finalModifiedText;
            }

            String selectedName = plugin.getConfig().getString("translator.active-provider", "google-free");
            TranslationProvider provider = providers.get(selectedName);

            if (provider == null && !providers.isEmpty()) {
                provider = providers.values().iterator().next();
                plugin.logDebug("Provider '" + selectedName + "' not found, using fallback: " + provider.getName(), "WARN");
            }

            if (provider == null) {
                return restorePlaceholders(finalModifiedText, activeReplacements);
            }

            try {
                String result = provider.translate(sFrom, sTo, finalModifiedText);
                if (result != null && !result.isBlank()) {
                    // Salva in cache L1 (velocissima)
                    langPairCache.computeIfAbsent(langPair, k -> new ConcurrentHashMap<>())
                            .put(finalModifiedText, result);
                    memoryCache.put(memoryKey, result);

                    // Salva in cache persistente
                    translationCache.saveTranslation(langPair, finalModifiedText, result);

                    translatedCount.incrementAndGet();

                    // Registra statistiche per-giocatore se c'e' l'UUID
                    if (playerId != null && plugin.getStatsManager() != null) {
                        plugin.getStatsManager().recordPlayerTranslation(playerId, playerName, text, sTo, forceIncrement, text.length());
                    }

                    return restorePlaceholders(result, activeReplacements);
                }
            } catch (Exception e) {
                plugin.logDebug("Translation failed for provider " + provider.getName() + ": " + e.getMessage(), "ERROR");

                if (plugin.getStatsManager() != null) {
                    boolean isTimeout = e.getMessage() != null &&
                            (e.getMessage().toLowerCase().contains("timeout") ||
                                    e.getMessage().toLowerCase().contains("timed out"));
                    plugin.getStatsManager().recordApiFailure(isTimeout);
                }
            }

            return restorePlaceholders(finalModifiedText, activeReplacements); // Fallback: restituisci originale in caso di fallimento
        }, workers[Math.abs(workerIndex.getAndIncrement() % workers.length)]); // round-robin dispatching

        pendingRequests.put(memoryKey, newFuture);

        newFuture.whenComplete((res, err) -> pendingRequests.remove(memoryKey));

        return newFuture;
    }

    /**
     * Restores bypass word placeholders back into the final translated string.
     */
    private static String restorePlaceholders(String translatedText, List<String> replacements) {
        if (translatedText == null || replacements.isEmpty()) {
            return translatedText;
        }

        String finalText = translatedText;
        for (int i = 0; i < replacements.size(); i++) {
            String originalWord = replacements.get(i);
            String upPlaceholder = "%%B_" + i + "%%";
            String lowPlaceholder = "%%b_" + i + "%%";

            // Codici sostituzione con case sensitivity esatta sulle occorrenze, 
            // e salva sulle possibili variazioni minuscole se la traduzione API ha alterato casing
            finalText = finalText.replace(upPlaceholder, originalWord);
            finalText = finalText.replace(lowPlaceholder, originalWord);
        }
        return finalText;
    }

    /**
     * Registers a new provider.
     */
    public final void registerProvider(TranslationProvider provider) {
        providers.put(provider.getName(), provider);
        plugin.logDebug("Registered translation provider: " + provider.getName(), "DEBUG");
    }

    /**
     * Closes thread pools and clears cache.
     */
    public final void shutdown() {
        shutdown = true;

        plugin.logDebug("Stopping TranslationEngine...", "DEBUG");

        // Ferma pulizia cache
        if (cacheCleaner != null && !cacheCleaner.isShutdown()) {
            cacheCleaner.shutdownNow();
        }

        // Cancel pending requests (the workers drop them: whoever waits on them must not hang)
        pendingRequests.values().forEach(f -> f.cancel(true));
        pendingRequests.clear();

        // Ferma executor
        for (ExecutorService worker : workers) {
            if (worker != null && !worker.isShutdown()) {
                worker.shutdownNow();
            }
        }

        // Clean cache L1 (la cache persistente resta aperta)
        memoryCache.clear();
        langPairCache.clear();

        plugin.logDebug("TranslationEngine stopped successfully", "DEBUG");
    }
}
