// Stand-in for ML Kit's TranslateLanguage: the languages the translator stand-in has a model for,
// which are all languages with a two-letter ISO 639 code.
package com.google.mlkit.nl.translate

import java.util.Locale

object TranslateLanguage {
    /** The language of the BCP-47 [tag] ("de-AT" gives "de"), or null when there is no model for it. */
    @JvmStatic
    fun fromLanguageTag(tag: String): String? =
        Locale.forLanguageTag(tag).language.takeIf { it in Locale.getISOLanguages() }
}
