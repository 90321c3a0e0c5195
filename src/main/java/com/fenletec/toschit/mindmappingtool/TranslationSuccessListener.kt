package com.fenletec.toschit.mindmappingtool

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.nl.translate.Translator
import kotlin.jvm.internal.Ref

class TranslationSuccessListener(
    private val publicationId: String,
    private val legendId: String,
    private val index: String,
    private val finished: Ref.IntRef,
    private val goal: Ref.IntRef,
    private val translator: Translator,
    private val activity: MainActivity
) : OnSuccessListener<String> {
    /**
     * Tasks deliver this on the main thread unless an executor was supplied; result is the
     * translated text, and finished and goal are shared counters.
     */
    override fun onSuccess(result: String) {
        handleTranslationSuccess(
            publicationId, legendId, index, finished, goal, translator, activity, result
        )
    }
}
