// Stand-in for the LibreTranslate-compatible translation services (Google, LibreTranslate, MyMemory) that cannot be
// reached here: a tiny HTTP server answering POST /translate word by word through standin/glossary.txt (it|en|es),
// keeping placeholders, colour codes, URLs and unknown words exactly as they are. Used by the plug-in's "custom" provider.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a local HTTP server that parses a URL-encoded form body, maps each letter run of q through
 * a glossary index built once at class load, and replies with JSON. Unlike a real translation
 * service, it does not handle grammar, word order or multi-word phrases, and its auto-detection
 * only counts glossary hits.
 */
public final class Translator {
    private static final List<String> LANGS = List.of("it", "en", "es");
    private static final Pattern TOKEN = Pattern.compile(
            "(\\[/?C\\d+\\]|⌂\\d+⌂|◊\\d+◊|\\{\\d+\\}|%%[Bb]_\\d+%%|%[^%\\s]+%|https?://\\S+"
            + "|[§&](?:#[0-9a-fA-F]{6}|[0-9a-fA-Fk-oK-OrRxX]))|(\\p{L}+)");
    /** Rows of the glossary, each {it, en, es}. */
    private static final List<String[]> ROWS = loadGlossary();
    /** For each language, word -> row (the first row holding the word wins). */
    private static final Map<String, Map<String, String[]>> INDEX = new HashMap<>();

    static {
        for (int i = 0; i < LANGS.size(); i++) {
            Map<String, String[]> map = new HashMap<>();
            for (String[] row : ROWS) map.putIfAbsent(row[i], row);
            INDEX.put(LANGS.get(i), map);
        }
    }

    private final HttpServer server;

    private Translator(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        Translator t = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("Translator stand-in listening on " + t.url());
    }

    /** Starts the server on 127.0.0.1; port 0 picks any free port. */
    public static Translator start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Translator::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "translator");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return new Translator(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/translate";
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // Only POST /translate exists here. LibreTranslate also serves endpoints such as
            // /languages and /detect, which this stub answers with 404.
            if (!ex.getRequestURI().getPath().equals("/translate") || !ex.getRequestMethod().equals("POST")) {
                reply(ex, 404, "error", "Not found");
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            String q = form.get("q");
            String target = form.getOrDefault("target", "").toLowerCase(Locale.ROOT);
            if (q == null || target.isEmpty()) {
                reply(ex, 400, "error", "Missing q or target");
                return;
            }
            String source = form.getOrDefault("source", "auto").toLowerCase(Locale.ROOT);
            System.out.println("[translator] " + source + "->" + target + ": " + q);
            reply(ex, 200, "translatedText", translate(q, source, target));
        }
    }

    /** URL-decodes a form field; a stray '%' (as sent by a hand-written curl -d) is kept literally. */
    private static String decode(String s) {
        return URLDecoder.decode(s.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String key, String value) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Translates text word by word; source may be "auto". Unknown languages and words are left as they are. */
    public static String translate(String text, String source, String target) {
        if (source.equals("auto")) source = detect(text);
        // An unsupported or undetectable language gives the input back unchanged with status 200,
        // whereas LibreTranslate rejects an unsupported language with an error.
        if (source == null || source.equals(target) || !INDEX.containsKey(source) || !INDEX.containsKey(target)) {
            return text;
        }
        Map<String, String[]> index = INDEX.get(source);
        int to = LANGS.indexOf(target);
        Matcher m = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String word = m.group(2);
            String[] row = word == null ? null : index.get(word.toLowerCase(Locale.ROOT));
            m.appendReplacement(sb, Matcher.quoteReplacement(row == null ? m.group() : shape(word, row[to])));
        }
        return m.appendTail(sb).toString();
    }

    /** The language with most glossary words in the text (ties: it, en, es), or null if no word is known. */
    private static String detect(String text) {
        int[] hits = new int[LANGS.size()];
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            if (m.group(2) == null) continue;
            String word = m.group(2).toLowerCase(Locale.ROOT);
            for (int i = 0; i < hits.length; i++) if (INDEX.get(LANGS.get(i)).containsKey(word)) hits[i]++;
        }
        int best = 0;
        for (int i = 1; i < hits.length; i++) if (hits[i] > hits[best]) best = i;
        return hits[best] == 0 ? null : LANGS.get(best);
    }

    /** Gives the translation the case shape of the source word. */
    private static String shape(String word, String translation) {
        if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT))) return translation.toUpperCase(Locale.ROOT);
        if (Character.isUpperCase(word.codePointAt(0))) {
            int n = Character.charCount(translation.codePointAt(0));
            return translation.substring(0, n).toUpperCase(Locale.ROOT) + translation.substring(n);
        }
        return translation;
    }

    private static List<String[]> loadGlossary() {
        try (InputStream in = Translator.class.getResourceAsStream("/standin/glossary.txt")) {
            if (in == null) throw new IllegalStateException("standin/glossary.txt not found on the classpath");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return reader.lines().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                    .map(l -> l.toLowerCase(Locale.ROOT).split("\\|")).filter(r -> r.length == 3).toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
