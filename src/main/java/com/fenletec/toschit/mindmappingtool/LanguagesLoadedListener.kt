package com.fenletec.toschit.mindmappingtool

import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.HashMap
import kotlin.jvm.internal.Ref

class LanguagesLoadedListener(
    private val activity: SettingsActivity,
    private val list: ArrayList<CheckBox>,
    private val indexRef: Ref.IntRef,
    private val map: HashMap<Int, String>,
    private val layout: LinearLayout,
    private val counterRef: Ref.IntRef,
    private val pendingRef: Ref.ObjectRef<AlertDialog?>
) : OnSuccessListener<Set<TranslateRemoteModel>> {
    /**
     * The translation-model dialog of SettingsActivity creates this listener: list collects the
     * checkboxes, map their languages by id, indexRef is the last id given and counterRef the
     * number of checked boxes; pendingRef holds the dialog once it is shown.
     */
    override fun onSuccess(result: Set<TranslateRemoteModel>) {
        SettingsActivity.handleLanguagesLoaded(
            activity, list, indexRef, map, layout, counterRef, pendingRef, result
        )
    }
}
