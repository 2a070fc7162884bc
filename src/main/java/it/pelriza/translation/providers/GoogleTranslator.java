/*
 * Translates through Google Cloud Translation v2 with a POST form, authenticated by
 * translator.api-key from the plugin config. With no key, or on a non-2xx response, the text comes
 * back unchanged; otherwise the result is data.translations[0].translatedText. The source language
 * is left out when it is "auto", so Google detects it.
 */
package it.pelriza.translation.providers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.pelriza.translation.TranslationProvider;
import it.pelriza.MultiPlanet;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class GoogleTranslator implements TranslationProvider {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public final String getName() { return "google"; }

    @Override
    public final String translate(String from, String to, String text) throws Exception {
        // Read on every call through the plugin instance, so a new key works after a config reload
        // without rebuilding the provider.
        String apiKey = MultiPlanet.getInstance().getConfig().getString("translator.api-key", "");
        if (apiKey.isEmpty()) return text;

        HttpUrl url = HttpUrl.parse("https://translation.googleapis.com/language/translate/v2")
                .newBuilder()
                .addQueryParameter("key", apiKey)
                .build();

        // format=text keeps the reply plain instead of HTML-escaped, so characters such as & and
        // quotes come back as written.
        FormBody.Builder body = new FormBody.Builder()
                .add("q", text)
                .add("target", to)
                .add("format", "text");

        // "auto" in any letter case omits source; any other value is sent as given.
        if (!from.equalsIgnoreCase("auto")) {
            body.add("source", from);
        }

        Request request = new Request.Builder().url(url).post(body.build()).build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return text;
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // Only the first translation is read because the request sends a single q.
            return json.getAsJsonObject("data").getAsJsonArray("translations").get(0).getAsJsonObject().get("translatedText").getAsString();
        }
    }
}
