// Stand-in for ML Kit's LanguageIdentification: gives the language identifier, which hands the
// text on to the served language-detection package (com.optimaize.languagedetector, pure Java,
// works offline with the language profiles it ships).
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    @JvmStatic
    fun getClient() = LanguageIdentifier()
}
