/*
 * Translates text through the keyless translate_a/single endpoint with a GET request and
 * concatenates the translated sentences from the returned nested JSON array. A non-2xx status
 * returns the input unchanged, while network errors and unexpected JSON throw out of translate.
 */
package it.pelriza.translation.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.pelriza.translation.TranslationProvider;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class GoogleFreeTranslator implements TranslationProvider {
    /**
     * One client per provider instance is reused for every call; a connect or read taking longer
     * than 10 seconds throws an IOException from translate.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public final String getName() { return "google-free"; }

    @Override
    public final String translate(String from, String to, String text) throws Exception {
        // sl and tl are the source and target codes, dt=t asks for translated text only, and
        // addQueryParameter percent-encodes the text.
        HttpUrl url = HttpUrl.parse("https://translate.googleapis.com/translate_a/single")
                .newBuilder()
                .addQueryParameter("client", "gtx")
                .addQueryParameter("sl", from)
                .addQueryParameter("tl", to)
                .addQueryParameter("dt", "t")
                .addQueryParameter("q", text)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (MultiPlanet-Translator)")
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            // A failed status gives back the original text instead of throwing, so the caller
            // still has something to show.
            if (!response.isSuccessful()) return text;
            // [[["tradotto", "originale", ...], ...], ...]: una frase per elemento
            JsonArray sentences = JsonParser.parseString(response.body().string()).getAsJsonArray().get(0).getAsJsonArray();
            StringBuilder result = new StringBuilder();
            // Each sentence's first element is the translation; for example, [["Ciao. ","Hello.
            // "],["Come va?","How are you?"]] gives "Ciao. Come va?".
            for (JsonElement sentence : sentences) {
                result.append(sentence.getAsJsonArray().get(0).getAsString());
            }
            return result.toString();
        }
    }
}
