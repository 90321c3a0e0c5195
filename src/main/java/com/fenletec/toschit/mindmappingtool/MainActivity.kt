package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.OutputStream

const val tag: String = "MainActivity"
const val expandableListViewsCount: Int = 30
var lastInputTime: Long = 0L
const val standardMarginAndHeightScaleFactor: Double = -6.42
const val standardWidthScaleFactor: Double = -9.0
/**
 * (-9.0).toInt() is -9, so negating it gives 9 * 30.
 */
const val standardWidth: Int = -1 * standardWidthScaleFactor.toInt() * 30 // 270
const val standardHeightAndDistance: Int = 194
const val standardMoveSpeed: Float = 2.00F
var preventResetMapValues: Boolean = false
const val standardFontSize: Float = 17.0F
const val legendIdKey: Int = 80000
const val canvasIdKey: Int = 20000
const val standardElementMargin: Int = 19
const val standardFrontScaleFactor: Float = -0.98F
const val REQUEST_SAVE_FILE_KEY: Int = 154
const val PREVIEW_IMAGE_SIZE: Int = 700
const val keepExpansionStateKey: String = "KeepExpansionState"
const val expansionStateKey: String = "ExpansionState"
const val OPTIONS_INTENT: Int = 15
const val ENCRYPTION_RELEASE_TIME: Long = 1588781349157L

const val applicationSettingsKey: String = "Application settings"
const val downloadPreviewImagesOverCellularKey: String = "downloadViaCellular"
const val useAnalyticsKey: String = "useAnalytics"
const val showFileNameKey: String = "showFileName"
var reloadAfterSettings: Boolean = false
var keepDesignDefault: Boolean = false
/**
 * Counts team writes in this process; TeamUpdateWriter logs the session and resets it to 0 when it
 * reaches 201.
 */
var appSessionTeamWrites: Int = 0

/**
 * The remote settings in force: the fetched ones, or remoteSettingsMap's defaults (MenuActivity).
 */
val finalRemoteSettingsMap = HashMap<String, Any>()
var useAnalytics: Boolean = false
var keepExpansionState: Boolean = false
var onLongClickAction: FieldAction = FieldAction.AddSubItem
var canWriteExternal: Boolean = false
var useLegacyStorage: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
var wasLoadedByMenuActivity: Boolean = false
/**
 * The map that is open, or is about to be opened; mapType -1 when none is.
 */
var currentMap: MindMap = MindMap("", mutableListOf(), "", mapType = -1)
/**
 * Undo points of the open map; historyIndex is the one shown.
 */
val historyList: MutableList<MindMap> = mutableListOf()
var historyIndex: Int = 0
/**
 * The stream an export is writing, closed when the activity stops.
 */
var outputStream: OutputStream? = null

class MainActivity : AppCompatActivity() {

    companion object {
        var expansionState: MutableList<Boolean> = MutableList(expandableListViewsCount) { false }
        var toBeMovedField: FieldData? = null

        /**
         * Forgets the map that was open: afterwards no map is (currentMap.mapType is -1). Skipped
         * once after preventResetMapValues was set, when the settings recreate the screens.
         */
        fun resetMapValues() {
            if (preventResetMapValues) {
                preventResetMapValues = false
                return
            }
            currentMap = MindMap("", mutableListOf(), "", mapType = -1)
            historyList.clear()
            historyIndex = 0
            toBeMovedField = null
        }
    }
}

fun recordException(e: Throwable) {
    Log.e(tag, e.message, e)
    crashlytics?.recordException(e)
}

fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}

fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

fun convertDpToPixel(dp: Int, context: Context): Int = convertDpToPixel(dp.toFloat(), context).toInt()

/**
 * Bit i of the value is element i of the list.
 */
fun convertIntToBooleanList(value: Int, size: Int): MutableList<Boolean> =
    MutableList(size) { value and (1 shl it) != 0 }

fun convertBooleanListToInt(list: List<Boolean>): Int =
    list.foldIndexed(0) { i, value, bit -> if (bit) value or (1 shl i) else value }

/**
 * Stores the analytics choice and switches Analytics and Crashlytics collection with it.
 */
fun switchAnalytics(activity: Activity, enabled: Boolean) {
    useAnalytics = enabled
    activity.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE).edit()
        .putBoolean(useAnalyticsKey, enabled).apply()
    FirebaseAnalytics.getInstance(activity.applicationContext).setAnalyticsCollectionEnabled(enabled)
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
}

fun showAlertDialog(
    context: Context,
    message: String?,
    title: String?,
    positiveText: String? = null,
    negativeText: String? = null,
    onPositiveClick: ((DialogInterface?, Int) -> Unit)? = null,
    onNegativeClick: ((DialogInterface?, Int) -> Unit)? = null,
    cancelable: Boolean = true
): AlertDialog = AlertDialog.Builder(context).apply {
    setTitle(title)
    setMessage(message)
    setPositiveButton(positiveText ?: "OK", onPositiveClick?.let { DialogInterface.OnClickListener(it) })
    if (negativeText != null) setNegativeButton(negativeText, onNegativeClick?.let { DialogInterface.OnClickListener(it) })
    setCancelable(cancelable)
}.show()

fun showKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun hideKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Shows [view] in the dialog with the default horizontal margins around it.
 */
fun AlertDialog.Builder.setViewWithHorizontalMarginContainer(view: View): AlertDialog.Builder =
    setView(LinearLayout(context).apply { addView(view, extendedDefaultHorizontalMarginLParams) })

fun convertPixelToDp(px: Float, context: Context): Float = px / context.resources.displayMetrics.density

fun switchKeepExpansionState(activity: Activity, keep: Boolean) {
    keepExpansionState = keep
    activity.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE).edit()
        .putBoolean(keepExpansionStateKey, keep).apply()
}

fun switchDownloadPreviewImagesOverCellularState(activity: Activity, overCellular: Boolean) {
    updatePreviewImagesOverCellular = overCellular
    activity.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE).edit()
        .putBoolean(downloadPreviewImagesOverCellularKey, overCellular).apply()
}
