/*
 * Posts text as a form to the endpoint set in translator.custom-url and returns the translatedText
 * field of its JSON reply. Settings are read on every call, so config changes apply to the next
 * translation, and network or parse exceptions are thrown to the caller.
 */
package it.pelriza.translation.providers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.pelriza.translation.TranslationProvider;
import it.pelriza.MultiPlanet;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class CustomTranslator implements TranslationProvider {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public final String getName() { return "custom"; }

    @Override
    public final String translate(String from, String to, String text) throws Exception {
        String url = MultiPlanet.getInstance().getConfig().getString("translator.custom-url", "");
        String apiKey = MultiPlanet.getInstance().getConfig().getString("translator.api-key", "");
        // With no URL configured, no request is made and the input comes back unchanged.
        if (url.isEmpty()) return text;

        FormBody.Builder body = new FormBody.Builder()
                .add("q", text)
                .add("source", from.equalsIgnoreCase("auto") ? "auto" : from)
                .add("target", to)
                .add("format", "text");

        // The key is added only when set, so an empty setting sends no api_key field.
        if (!apiKey.isEmpty()) {
            body.add("api_key", apiKey);
        }

        Request request = new Request.Builder().url(url).post(body.build()).build();

        // Closing the response releases its connection; a non-2xx status yields the input text
        // instead of an error.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return text;
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return json.get("translatedText").getAsString();
        }
    }
}
