package it.pelriza.translation;

/**
 * Interface for implementing new translation providers.
 */
public interface TranslationProvider {
    /**
     * Technical name of the provider
     */
    String getName();

    /**
     * Effettua la traduzione di un testo.
     * @param source Codice lingua sorgente (es. "it")
     * @param target Codice lingua destinazione (es. "en")
     * @param text Testo da tradurre
     * @return Testo tradotto
     */
    String translate(String source, String target, String text) throws Exception;
}
