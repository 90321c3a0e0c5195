/*
 * Runs the image export with the chosen options, then returns to the main thread to close the
 * progress dialog, show the result and restore the canvas height.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.finalExportToImage(
    mainActivity: MainActivity,
    drawView: View,
    keepMapBackground: Boolean,
    quality: Int,
    colorSolution: Boolean,
    addLegend: Boolean,
    legendSize: Int
) {
    // The legend is read only when requested; a missing entry gives null, so no legend is drawn.
    val legend = if (addLegend) currentMap.additional[MAIndex.Legend.index] as String? else null
    // Values 0, 1 and 3 select 30, 50 and 90; any other value, including 2, gives 70.
    val fontSize = when(legendSize) {
        0 -> 30
        1 -> 50
        3 -> 90
        else -> 70
    }
    val success = exportToImage(this, mainActivity, mainActivity, drawView, keepMapBackground, quality, colorSolution, legend, fontSize)
    withContext(Dispatchers.Main) {
        try {
            // A failure while dismissing is recorded and printed, and the dialog reference is
            // cleared either way.
            MainActivity.currentOpenDialog?.dismiss()
        } catch (e: Exception) {
            if (useAnalytics) {
                recordException(e)
            }
            e.printStackTrace()
        }
        MainActivity.currentOpenDialog = null
        Toast.makeText(mainActivity, success.message, Toast.LENGTH_LONG).show()
        // Any outcome other than completed or cancelled opens the export flow again so the user
        // can retry.
        if (success != ExportSuccess.Completed && success != ExportSuccess.WasCancelled) {
            mainActivity.startExportToImage()
        }
        // The height is the preview size times (6 minus the quality level), so a size of 100 at
        // level 2 gives 400.
        drawView.minimumHeight = (finalRemoteSettingsMap["previewImageSize"] as Int) * (6 - ((finalRemoteSettingsMap["previewImageQualityLevel"]) as Int))
    }
}
