/*
 * Translates with a GET to the MyMemory API, passing text, language pair and the translator.email
 * setting as query parameters, and returns responseData.translatedText from the JSON reply.
 * Network and parse errors propagate to the caller.
 */
package it.pelriza.translation.providers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.pelriza.translation.TranslationProvider;
import it.pelriza.MultiPlanet;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class MyMemoryTranslator implements TranslationProvider {
    /**
     * One client serves every call of this provider; connect and read each wait at most 10
     * seconds.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public final String getName() {
        return "mymemory";
    }

    @Override
    public final String translate(String source, String target, String text) throws Exception {
        String email = MultiPlanet.getInstance().getConfig().getString("translator.email", "");
        // HttpUrl encodes each parameter; source it and target en give langpair it|en, and de is
        // sent even when the email setting is empty.
        HttpUrl url = HttpUrl.parse("https://api.mymemory.translated.net/get")
                .newBuilder()
                .addQueryParameter("q", text)
                .addQueryParameter("langpair", source + "|" + target)
                .addQueryParameter("de", email)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "MultiPlanet-Translator/1.0")
                .get()
                .build();

        // A non-2xx status returns the input unchanged; the response is closed after reading.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return text;
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return json.getAsJsonObject("responseData").get("translatedText").getAsString();
        }
    }
}
