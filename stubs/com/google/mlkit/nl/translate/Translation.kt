// Stand-in for ML Kit's Translation: gives a translator for the options' languages.
package com.google.mlkit.nl.translate

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions) = Translator(options)
}
