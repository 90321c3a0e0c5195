// Stand-in for ML Kit's LanguageIdentifier: identifies the language of a text with the served
// language-detection package (com.optimaize.languagedetector).
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories

class LanguageIdentifier internal constructor() {
    /** The language code of [text] ("de", "en", ...), or "und" when the detector is not sure of one. */
    fun identifyLanguage(text: String): Task<String> = try {
        // Unlike ML Kit, which identifies in the background, this detects on the calling thread
        // and returns an already completed task.
        Tasks.forResult(detector.detect(texts.forText(text)).orNull()?.language ?: "und")
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private companion object {
        // the profiles take a moment to read: once for the process
        val detector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn()).build()
        }
        val texts = CommonTextObjectFactories.forDetectingShortCleanText()
    }
}
