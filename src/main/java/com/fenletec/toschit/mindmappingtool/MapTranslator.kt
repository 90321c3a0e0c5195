/*
 * Translates the current mind map into the device language with ML Kit. translateMap detects the
 * source language from the field titles. prepareTranslation then checks which of the two language
 * models are on the device and asks about missing ones one after the other, target first.
 * finalTranslateMap starts one translation per field title, field line text, independent
 * connection and legend entry. Every callback raises a shared finished counter toward a
 * precomputed goal, and checkTranslationFinish closes the translator and redraws the map once the
 * two are equal.
 */
package com.fenletec.toschit.mindmappingtool

import android.util.Log
import android.util.SparseArray
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlin.jvm.internal.Ref

/**
 * Set to true only when a translation run ends with at least one stored result; nothing in this
 * file sets it back to false.
 */
var showTranslatedMap = false
/**
 * Keyed by id: holds translated field titles and independent-connection texts, so both kinds share
 * one id space.
 */
var translatedMapFields = SparseArray<String>()
/**
 * Keyed by field id; a field whose line text is blank gets a single space here instead of a
 * translation.
 */
var translatedMapLines = SparseArray<String>()
/**
 * Holds the legend entries in the same tag form as the source legend, each tag wrapping its
 * translated text.
 */
var translatedLegend = ""

fun translateMap(activity: MainActivity) {
    val languageIdentifier = LanguageIdentification.getClient()
    var textToIdentify = ""
    currentMap.map.forEach {
        // Only fields with generation 0 or above feed the detector, the same set that
        // finalTranslateMap later translates.
        if (it.generation > -1) textToIdentify += "${it.title} "
    }
    languageIdentifier.identifyLanguage(textToIdentify)
        .addOnSuccessListener { languageCode ->
            if (languageCode == "und") {
                Toast.makeText(activity, "Can't identify language.", Toast.LENGTH_LONG).show()
            } else {
                Log.i("MAP-TRANSLATION", "Language: $languageCode")
                // fromLanguageTag gives null for languages the translator has no model for, which
                // ends the run with a toast.
                val translateLanguageCode = TranslateLanguage.fromLanguageTag(languageCode)
                if (translateLanguageCode == null) {
                    Toast.makeText(
                        activity,
                        "Failed to find a translation model for the language $languageCode",
                        Toast.LENGTH_LONG
                    ).show()
                    return@addOnSuccessListener
                }
                val deviceLang = TranslateLanguage.fromLanguageTag(activity.deviceLang)
                if (deviceLang == null) {
                    Toast.makeText(
                        activity,
                        "Failed to find a translation model for the language ${activity.deviceLang}",
                        Toast.LENGTH_LONG
                    ).show()
                    return@addOnSuccessListener
                }
                // Only reached when both the detected and the device language map to translator
                // languages.
                prepareTranslation(activity, translateLanguageCode, deviceLang)
            }
        }
        .addOnFailureListener {
            AlertDialog.Builder(activity).setTitle("An error occurred while identifying the language")
                .setMessage(it.message)
                .setPositiveButton(
                    "OK"
                ) { _, _ -> }.show()
        }
}

fun prepareTranslation(activity: MainActivity, source: String, target: String) {
    val options = TranslatorOptions.Builder().setSourceLanguage(source)
        .setTargetLanguage(target).build()
    // Built without requirements, so downloads are not limited to Wi-Fi or charging.
    val conditions = DownloadConditions.Builder().build()
    val manager = RemoteModelManager.getInstance()
    val sourceModel = TranslateRemoteModel.Builder(source).build()
    val targetModel = TranslateRemoteModel.Builder(target).build()
    // Compares language codes of models already on the device; the source check runs inside the
    // target's download callback, so at most one download prompt is shown at a time.
    manager.getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener { models ->
        val languages = models.map { it.language }
        if (!languages.contains(targetModel.language)) {
            downloadQuestion(activity, manager, conditions, targetModel) {
                checkSourceModel(languages, sourceModel, activity, options, manager, conditions)
            }
        } else checkSourceModel(languages, sourceModel, activity, options, manager, conditions)
    }.addOnFailureListener {
        Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
        if (useAnalytics) recordException(it)
    }
}

private fun downloadQuestion(
    activity: MainActivity,
    manager: RemoteModelManager,
    conditions: DownloadConditions,
    model: TranslateRemoteModel,
    onDownloaded: () -> Unit
) {
    // Only the positive button leads to onDownloaded, so declining the prompt ends the whole
    // translation chain.
    showAlertDialog(activity,
        activity.getString(R.string.text_download_translation_model_question, model.language),
        activity.getString(R.string.text_t_model_needed),
        activity.getString(R.string.text_download),
        activity.getString(R.string.word_cancel),
        onPositiveClick = { _, _ ->
            val loadingDialog = showLoadingDialog(
                activity,
                activity.applicationContext.getString(
                    R.string.value_downloading_model,
                    model.language
                ),
                cancelable = true
            ) {
                // Cancelling the loading dialog only hides it; the download task keeps running,
                // and its success still calls onDownloaded and starts the next step.
                Toast.makeText(
                    activity.applicationContext,
                    activity.applicationContext.getString(R.string.text_continue_download_in_background),
                    Toast.LENGTH_LONG
                ).show()
            }
            manager.download(model, conditions).addOnSuccessListener {
                Toast.makeText(activity, "Finished", Toast.LENGTH_LONG).show()
                loadingDialog.dismiss()
                // Runs after the dialog is dismissed, so the next prompt or the translation itself
                // follows the finished download.
                onDownloaded()
            }.addOnFailureListener {
                loadingDialog.dismiss()
                Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                if (useAnalytics) recordException(it)
            }
        })
}

private fun checkSourceModel(
    languages: List<String>,
    sourceModel: TranslateRemoteModel,
    activity: MainActivity,
    options: TranslatorOptions,
    manager: RemoteModelManager,
    conditions: DownloadConditions
) {
    if (!languages.contains(sourceModel.language)) {
        downloadQuestion(activity, manager, conditions, sourceModel) {
            // The source check comes second, so by this point the target model was either already
            // present or has just been downloaded.
            finalTranslateMap(activity, options)
        }
    } else finalTranslateMap(activity, options)
}

private fun finalTranslateMap(activity: MainActivity, options: TranslatorOptions) {
    val translator = Translation.getClient(options)
    // After the earlier checks both models are normally on the device, so this usually completes
    // without a new download.
    translator.downloadModelIfNeeded().addOnSuccessListener {
        Toast.makeText(
            activity,
            activity.getString(R.string.text_translation_running),
            Toast.LENGTH_LONG
        ).show()
        // Reference holders let every callback and checkTranslationFinish read and raise the same
        // counters.
        val finished = Ref.IntRef()
        val goal = Ref.IntRef()
        // Each field counts twice (title and line text), each independent connection once, and the
        // legend loop adds one per entry; for example, 5 fields, 2 connections and 3 legend
        // entries give 5*2+2+3 = 15.
        goal.element =
            currentMap.map.size * 2 + (currentMap.additional[MAIndex.IndependentConnections.index] as AllIC).iCList.size
        // Results from an earlier run are dropped so the size check at the end only sees this run.
        translatedMapFields.clear()
        translatedMapLines.clear()
        translatedLegend = ""
        fun checkFinish() = checkTranslationFinish(finished, goal, translator, activity)
        // Legend entries have the form <publication,legend,index>text</publication,legend,index>
        var legendLeft = currentMap.additional[MAIndex.Legend.index] as String
        // Parsing runs synchronously inside this listener, so goal is final before any translation
        // callback can raise finished.
        while (legendLeft.isNotBlank()) {
            goal.element++
            val helpPublicationId = legendLeft.substringBefore(',').removePrefix("<")
            // Example: "<3,7,0>Hi</3,7,0>" yields publication "3", legend "7", index "0", text
            // "Hi", and leaves an empty rest that ends the loop.
            legendLeft = legendLeft.removeRange(0 until ("<$helpPublicationId,").length)
            val helpLegendId = legendLeft.substringBefore(',')
            legendLeft = legendLeft.removeRange(0 until ("$helpLegendId,").length)
            val helpIndex = legendLeft.substringBefore('>')
            legendLeft = legendLeft.removeRange(0 until ("$helpIndex>").length)
            val helpSubstring = legendLeft.substringBefore("</$helpPublicationId,$helpLegendId,$helpIndex>")
            legendLeft = legendLeft.substringAfter("</$helpPublicationId,$helpLegendId,$helpIndex>")
            translator.translate(helpSubstring).addOnSuccessListener(
                TranslationSuccessListener(helpPublicationId, helpLegendId, helpIndex, finished, goal, translator, activity)
            ).addOnFailureListener {
                if (useAnalytics) recordException(it)
                Toast.makeText(
                    activity.applicationContext,
                    "Failed to translate the legend item $helpSubstring",
                    Toast.LENGTH_LONG
                ).show()
                // A failed entry still counts as finished; otherwise finished could never reach
                // goal and the map would not be redrawn.
                finished.element++
                checkFinish()
            }.addOnCanceledListener {
                Toast.makeText(
                    activity.applicationContext, "Canceled to translate the leend item $helpSubstring", Toast.LENGTH_LONG
                ).show()
                finished.element++
                checkFinish()
            }
        }
        (currentMap.additional[MAIndex.IndependentConnections.index] as AllIC).iCList.forEach { ic ->
            translator.translate(ic.text).addOnSuccessListener {
                // Connection translations share the field array, keyed by the connection id.
                translatedMapFields.put(ic.id, it)
                finished.element++
                checkFinish()
            }.addOnFailureListener {
                if (useAnalytics) recordException(it)
                Toast.makeText(
                    activity.applicationContext, "Failed to translate the IC ${ic.text}", Toast.LENGTH_LONG
                ).show()
                finished.element++
                checkFinish()
            }.addOnCanceledListener {
                Toast.makeText(
                    activity.applicationContext, "Canceled to translate the IC ${ic.text}", Toast.LENGTH_LONG
                ).show()
                finished.element++
                checkFinish()
            }
        }
        currentMap.map.forEach {
            if (it.generation >= 0) {
                translator.translate(it.title).addOnSuccessListener { translation ->
                    translatedMapFields.put(it.id, translation)
                    finished.element++
                    checkFinish()
                }.addOnFailureListener { e ->
                    if (useAnalytics) recordException(e)
                    // A failed title is recorded but not shown to the user; it still counts toward
                    // goal.
                    finished.element++
                    checkFinish()
                }.addOnCanceledListener {
                    Toast.makeText(
                        activity.applicationContext, "Canceled to translate the field ${it.title}", Toast.LENGTH_LONG
                    ).show()
                    finished.element++
                    checkFinish()
                }
                val lineText = (it.additional[FDAIndex.LineText.index] as String)
                if (lineText.isNotBlank()) {
                    translator.translate(lineText).addOnSuccessListener { translation ->
                        translatedMapLines.put(it.id, translation)
                        finished.element++
                        checkFinish()
                    }.addOnFailureListener { e ->
                        if (useAnalytics) recordException(e)
                        finished.element++
                        Toast.makeText(
                            activity.applicationContext, "Failed to translate the field ${it.title}", Toast.LENGTH_LONG
                        ).show()
                        checkFinish()
                    }.addOnCanceledListener {
                        Toast.makeText(
                            activity.applicationContext, "Canceled to translate the field ${it.title}", Toast.LENGTH_LONG
                        ).show()
                        finished.element++
                        checkFinish()
                    }
                } else {
                    // A blank line needs no translation but must still raise finished once,
                    // matching the two units counted per field.
                    translatedMapLines.put(it.id, " ")
                    finished.element++
                    checkFinish()
                }
            } else {
                // Fields below generation 0 are skipped, but both of their counted units are
                // marked finished here.
                finished.element++
                finished.element++
                checkFinish()
            }
        }
    }.addOnFailureListener {
        Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
    }
}

/**
 * A translated legend entry: appended in the order the translations complete, each with its own
 * tag, so the ids stay paired with their text; then one more of [goal] is [finished].
 */
fun handleTranslationSuccess(
    publicationId: String,
    legendId: String,
    index: String,
    finished: Ref.IntRef,
    goal: Ref.IntRef,
    translator: Translator,
    activity: MainActivity,
    translation: String
) {
    // Entries land in completion order, so translatedLegend may list them in a different order
    // than the source legend.
    translatedLegend += "<$publicationId,$legendId,$index>$translation</$publicationId,$legendId,$index>"
    finished.element++
    checkTranslationFinish(finished, goal, translator, activity)
}

/**
 * Called after every increment; since finished rises by one at a time, the equality holds exactly
 * once per run, so the translator is closed once.
 */
private fun checkTranslationFinish(finished: Ref.IntRef, goal: Ref.IntRef, translator: Translator, activity: MainActivity) {
    if (finished.element == goal.element) {
        translator.close()
        // The map is only redrawn in translated form when at least one field or line entry was
        // stored.
        if (translatedMapFields.size() + translatedMapLines.size() > 0) {
            activity.originalLanguageBut?.isVisible = true
            showTranslatedMap = true
            // createMap is called after showTranslatedMap is set to true.
            activity.createMap(currentMap)
            Toast.makeText(
                activity,
                activity.getString(R.string.map_translated_by_google_info),
                Toast.LENGTH_LONG
            ).show()
        } else Toast.makeText(
            activity.applicationContext,
            activity.getString(R.string.text_no_field_translated),
            Toast.LENGTH_LONG
        ).show()
    }
}
