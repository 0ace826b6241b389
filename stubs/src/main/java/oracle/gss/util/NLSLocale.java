// Stands in for the database's NLS-to-Java locale mapping (oracle.gss.util.NLSLocale), with a small table.
package oracle.gss.util;

import java.util.Locale;
import java.util.Map;

public class NLSLocale {
    private static final NLSLocale INSTANCE = new NLSLocale();
    private static final Map<String, String> LANGUAGES =
        Map.of("AMERICAN", "en", "ENGLISH", "en", "FRENCH", "fr", "GERMAN", "de", "JAPANESE", "ja");
    private static final Map<String, String> TERRITORIES =
        Map.of("AMERICA", "US", "UNITED KINGDOM", "GB", "FRANCE", "FR", "GERMANY", "DE", "JAPAN", "JP");

    public static NLSLocale getInstance() {
        return INSTANCE;
    }

    /** The Locale of an NLS language and territory; an unknown language gives the JVM default. */
    public Locale getJavaLocale(String nlsLanguage, String nlsTerritory) {
        String language = nlsLanguage == null ? null : LANGUAGES.get(nlsLanguage.toUpperCase(Locale.ROOT));
        if (language == null)
            return Locale.getDefault();
        String country = nlsTerritory == null ? null : TERRITORIES.get(nlsTerritory.toUpperCase(Locale.ROOT));
        return country == null ? new Locale(language) : new Locale(language, country);
    }
}
