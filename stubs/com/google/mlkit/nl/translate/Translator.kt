// Stand-in for ML Kit's Translator: no translation package is served, so a "translation" is the
// text marked with the target language ("[de] text"), which shows which texts went through it.
// Its models are those of the model manager stand-in (<backend dir>/models.txt).
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager

class Translator internal constructor(private val options: TranslatorOptions) {
    private var closed = false

    /** Puts the models of both languages on the device, where they are not yet. */
    fun downloadModelIfNeeded(): Task<Void> {
        // Unlike ML Kit, which downloads in the background, this records the models at once and
        // returns an already completed task.
        val manager = RemoteModelManager.getInstance()
        val models = manager.getDownloadedModels(TranslateRemoteModel::class.java).result.map { it.language }
        for (language in listOf(options.sourceLanguage, options.targetLanguage).filter { it !in models }) {
            manager.download(TranslateRemoteModel.Builder(language).build(), DownloadConditions.Builder().build())
        }
        return Tasks.forResult(null)
    }

    fun translate(text: String): Task<String> =
        if (closed) Tasks.forException(IllegalStateException("The translator is closed."))
        else Tasks.forResult("[${options.targetLanguage}] $text")

    fun close() {
        closed = true
    }
}
