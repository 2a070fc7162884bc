/*
 * Translates through the fixed public endpoint at libretranslate.de with a keyless form POST,
 * returning the translatedText field of the JSON reply. Connect and read each time out after 10
 * seconds, and such failures and parse errors are thrown to the caller.
 */
package it.pelriza.translation.providers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.pelriza.translation.TranslationProvider;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class LibreTranslateFreeTranslator implements TranslationProvider {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public final String getName() { return "libretranslate-free"; }

    @Override
    public final String translate(String from, String to, String text) throws Exception {
        // Any casing of auto is sent as lowercase auto, so AUTO becomes auto; other source codes
        // are sent as given.
        FormBody body = new FormBody.Builder()
                .add("q", text)
                .add("source", from.equalsIgnoreCase("auto") ? "auto" : from)
                .add("target", to)
                .add("format", "text")
                .build();

        Request request = new Request.Builder()
                .url("https://libretranslate.de/translate") // mirror alternativo pubblico
                .header("User-Agent", "Mozilla/5.0 (MultiPlanet-Translator)")
                .post(body)
                .build();

        // A non-2xx status returns the input text unchanged; try-with-resources closes the
        // response on every path.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return text;
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return json.get("translatedText").getAsString();
        }
    }
}
