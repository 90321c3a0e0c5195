package com.fenletec.toschit.mindmappingtool

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.nl.translate.Translator
import kotlin.jvm.internal.Ref

class TranslationSuccessListener(
    private val firstValue: String,
    private val secondValue: String,
    private val thirdValue: String,
    private val indexRef: Ref.IntRef,
    private val counterRef: Ref.IntRef,
    private val translator: Translator,
    private val activity: MainActivity
) : OnSuccessListener<String> {
    /**
     * Tasks deliver this on the main thread unless an executor was supplied; result is the
     * translated text, and indexRef and counterRef are shared counters.
     */
    override fun onSuccess(result: String) {
        handleTranslationSuccess(
            firstValue, secondValue, thirdValue, indexRef, counterRef, translator, activity, result
        )
    }
}
