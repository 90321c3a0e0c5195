// Stand-in for ML Kit's TranslateRemoteModel: the translation model of one language.
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel

class TranslateRemoteModel(val language: String) : RemoteModel(language) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
