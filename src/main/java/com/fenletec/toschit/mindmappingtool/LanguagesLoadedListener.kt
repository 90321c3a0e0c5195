package com.fenletec.toschit.mindmappingtool

import android.widget.LinearLayout
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.HashMap
import kotlin.jvm.internal.Ref

class LanguagesLoadedListener(
    private val activity: SettingsActivity,
    private val list: List<String>,
    private val indexRef: Ref.IntRef,
    private val map: HashMap<String, String>,
    private val layout: LinearLayout,
    private val counterRef: Ref.IntRef,
    private val pendingRef: Ref.ObjectRef<String?>
) : OnSuccessListener<Set<TranslateRemoteModel>> {
    /**
     * result may be an empty set, and pendingRef's element is typed String?, so null is a legal
     * value whenever the handler reads it.
     */
    override fun onSuccess(result: Set<TranslateRemoteModel>) {
        SettingsActivity.handleLanguagesLoaded(
            activity, list, indexRef, map, layout, counterRef, pendingRef, result
        )
    }
}
