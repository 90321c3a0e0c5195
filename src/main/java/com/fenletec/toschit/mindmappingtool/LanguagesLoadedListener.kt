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
    private val possibleModelsCheckboxes: ArrayList<CheckBox>,
    private val lastID: Ref.IntRef,
    private val allModels: HashMap<Int, String>,
    private val layout: LinearLayout,
    private val totalCheckedModels: Ref.IntRef,
    private val dialog: Ref.ObjectRef<AlertDialog?>
) : OnSuccessListener<Set<TranslateRemoteModel>> {
    /**
     * The translation-model dialog of SettingsActivity creates this listener: possibleModelsCheckboxes collects the
     * checkboxes, allModels their languages by id, lastID is the last id given and totalCheckedModels the
     * number of checked boxes; dialog holds the AlertDialog once it is shown.
     */
    override fun onSuccess(result: Set<TranslateRemoteModel>) {
        SettingsActivity.handleLanguagesLoaded(
            activity, possibleModelsCheckboxes, lastID, allModels, layout, totalCheckedModels, dialog, result
        )
    }
}
