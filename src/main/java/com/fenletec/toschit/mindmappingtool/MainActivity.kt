package com.fenletec.toschit.mindmappingtool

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
