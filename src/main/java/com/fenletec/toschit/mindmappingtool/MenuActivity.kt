package com.fenletec.toschit.mindmappingtool

import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

const val THEME_PREFERENCE_KEY = "currentTheme"
var updatePreviewImagesOverCellular = false
const val defaultHorizontalMarginLParamsValue = 8f
/**
 * These two are single shared instances, one sized wrap-content and one full-width.
 */
val smallDefaultHorizontalMarginLParams = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
)
val extendedDefaultHorizontalMarginLParams = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
)
val remoteSettingsMap = HashMap<String, Any>()
/**
 * Both stay null until the ready callback sets them, and only when useAnalytics is on.
 */
var firebaseAnalytics: FirebaseAnalytics? = null
var crashlytics: FirebaseCrashlytics? = null
const val lastPreUpdateBackupCode = "17"
