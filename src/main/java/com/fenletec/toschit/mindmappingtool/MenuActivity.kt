/*
 * Runs the app's start-up gate. onCreate applies the saved night mode and the shared margins, then
 * loadRemoteSettings fills finalRemoteSettingsMap from Remote Config or from the local defaults in
 * remoteSettingsMap. Only after that, initApp walks a chain of blocking dialogs (terms of use,
 * birth date, privacy policy) through checkForPP, checkPP and activateApp, driven by flags in the
 * "Application settings" preferences. The chain ends by inflating the layout through the given
 * callback and passing the age result to the ready callback. The crash-report dialog and the
 * options-menu pages are also handled here, with recording gated by the global useAnalytics flag.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenletec.toschit.mindmappingtool.databinding.ActivityMenuBinding
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Holds the same text as the literal key onCreate reads for the theme.
 */
const val THEME_PREFERENCE_KEY = "currentTheme"
/**
 * Replaced in checkForPP by the stored "downloadViaCellular" value, with its current value as the
 * default when nothing is stored.
 */
var updatePreviewImagesOverCellular = false
const val defaultHorizontalMarginLParamsValue = 8f
/**
 * These two LayoutParams are top-level single instances, shared by every view that uses them.
 * Their left and right margins are written in each onCreate.
 */
val smallDefaultHorizontalMarginLParams = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
)
val extendedDefaultHorizontalMarginLParams = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
)
/**
 * Local defaults for Remote Config, filled by loadRemoteSettings. useFallback casts each value
 * back, so every entry must keep the type it is stored with here.
 */
val remoteSettingsMap = HashMap<String, Any>()
/**
 * Both stay null until the ready callback enables analytics, and every use in this file goes
 * through ?., so those calls are skipped while they are null.
 */
var firebaseAnalytics: FirebaseAnalytics? = null
var crashlytics: FirebaseCrashlytics? = null
const val lastPreUpdateBackupCode = "17"


class MenuActivity : AppCompatActivity() {

	/**
	 * Assigned by MenuActivityInflater. Reading it before that throws
	 * UninitializedPropertyAccessException, so the ready callback must run after the inflater.
	 */
	lateinit var binding: ActivityMenuBinding
	/**
	 * Set true at the end of the ready callback's posted runnable; until then the settings menu
	 * item does nothing.
	 */
	internal var loaded = false



	/**
	 * @suppress
	 */
	public override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.menu_options, menu)
		return super.onCreateOptionsMenu(menu)
	}

	/**
	 * @suppress
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val preferences = getSharedPreferences("Application settings", Context.MODE_PRIVATE)
		// A stored theme of 1 forces light mode and 2 forces night mode. 0 (the default when
		// nothing is stored) and any other value follow the system.
		AppCompatDelegate.setDefaultNightMode(
			   when(preferences.getInt("currentTheme", 0)){
				   1 -> AppCompatDelegate.MODE_NIGHT_NO
				   2 -> AppCompatDelegate.MODE_NIGHT_YES
				   else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
			   }
		)

		// The margin is converted from dp to pixels by convertDpToPixel and written into both
		// shared LayoutParams, left and right only.
		val margin = convertDpToPixel(defaultHorizontalMarginLParamsValue, this).toInt()
		smallDefaultHorizontalMarginLParams.setMargins(margin, 0, margin, 0)
		extendedDefaultHorizontalMarginLParams.setMargins(margin, 0, margin, 0)

		// initApp runs only after loadRemoteSettings has filled finalRemoteSettingsMap, because
		// its dialogs read keys such as latestToU and ToUChange from it.
		loadRemoteSettings {
			initApp(MenuActivityInflater(this), MenuActivityReadyCallback(this))
		}
	}

	/**
	 * Seeds remoteSettingsMap with defaults, then chains Remote Config steps: apply settings, set
	 * defaults, and, with a network, fetch and activate before copying each key into
	 * finalRemoteSettingsMap with the type its readers expect. No network, a failed fetch and
	 * failed settings each use the local defaults instead. Each of these paths, like the success
	 * path, invokes doAfterwards once.
	 */
	private fun loadRemoteSettings(doAfterwards: () -> Unit){

		// --Default settings--

		remoteSettingsMap["fullStopMessage"] = "An absolute stop has been triggered to save your data. I try to fix this error. An app update will come soon."

		// useFallback reads this back as Int, so PREVIEW_IMAGE_SIZE must be an Int.
		remoteSettingsMap["previewImageSize"] = PREVIEW_IMAGE_SIZE

		remoteSettingsMap["previewImageQualityLevel"] = 3

		remoteSettingsMap["can_show_all_maps_at_once"] = false

		remoteSettingsMap["max_team_map_user"] = 8 // Maximum of user in a team map

		remoteSettingsMap["error_code"] = ""

		// Kept as Long here and in both copies, unlike the other numbers, which end up as Int.
		remoteSettingsMap["max_query_elements"] = 50L // Maximum of elements to fetch per query

		remoteSettingsMap["max_team_maps_count"] = 6 // Maximum team maps a user can load

		remoteSettingsMap["team_map_is_beta"] = false // declare if team maps are still beta

		remoteSettingsMap["latestPP"] = "PP_26_05_2020_Accepted"
		remoteSettingsMap["latestToU"] = "ToU_26_05_2020_Accepted"
		remoteSettingsMap["MoveInTeamMap"] = false
		remoteSettingsMap["neededVersionForOnline"] = "1.7"

		remoteSettingsMap["takeStates"] = false

		remoteSettingsMap["AbsoluteStop"] = false

		remoteSettingsMap["useATCOD"] = false

		remoteSettingsMap["restartInstantly"] = false
		remoteSettingsMap["updateMapAfterAppUpdate"] = false

		remoteSettingsMap["useCheckForUpdate"] = false

		remoteSettingsMap["itemsPer150pxRow"] = 5
		remoteSettingsMap["useExportWithLegend"] = true

		remoteSettingsMap["ToUChange"] = "."
		remoteSettingsMap["PPChange"] = "."

		remoteSettingsMap["fetchToKeepTags"] = false

		remoteSettingsMap["fetchKeyFromDatabaseAndUpload"] = false
		remoteSettingsMap["versionReason"] = ""



		val remoteConfig = FirebaseRemoteConfig.getInstance()

		// Fetches are throttled to at least an hour apart by default, and a fetch gives up after 5
		// seconds.
		val configSettings = FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3600)
			.setFetchTimeoutInSeconds(5)
			.build()
		// Defaults are set only after the settings succeed. The complete listener runs even if
		// setting the defaults fails, so the network check is still reached.
		remoteConfig.setConfigSettingsAsync(configSettings).addOnSuccessListener {
			remoteConfig.setDefaultsAsync(remoteSettingsMap).addOnCompleteListener{
				if(isNetworkAvailable(this)){
					// The explicit interval of 6 hours (21600 seconds) applies to this fetch
					// instead of the hour set above. A failed fetch falls back to the local
					// defaults.
					remoteConfig.fetch(TimeUnit.HOURS.toSeconds(6)).addOnSuccessListener {
						remoteConfig.activate().addOnCompleteListener{
							// Remote Config returns numbers as Long, so Int settings are narrowed
							// with toInt(). Values are read once activate completes, whether or
							// not activation succeeded.
							finalRemoteSettingsMap["fullStopMessage"] = remoteConfig.getString("fullStopMessage")
							finalRemoteSettingsMap["previewImageSize"] = remoteConfig.getLong("previewImageSize").toInt()
							finalRemoteSettingsMap["previewImageQualityLevel"] = remoteConfig.getLong("previewImageQualityLevel").toInt()
							finalRemoteSettingsMap["can_show_all_maps_at_once"] = remoteConfig.getBoolean("can_show_all_maps_at_once")
							finalRemoteSettingsMap["max_team_map_user"] = remoteConfig.getLong("max_team_map_user").toInt()
							finalRemoteSettingsMap["error_code"] = remoteConfig.getString("error_code")
							finalRemoteSettingsMap["max_query_elements"] = remoteConfig.getLong("max_query_elements")
							finalRemoteSettingsMap["max_team_maps_count"] = remoteConfig.getLong("max_team_maps_count").toInt()
							finalRemoteSettingsMap["team_map_is_beta"] = remoteConfig.getBoolean("team_map_is_beta")
							finalRemoteSettingsMap["latestPP"] = remoteConfig.getString("latestPP")
							finalRemoteSettingsMap["latestToU"] = remoteConfig.getString("latestToU")
							finalRemoteSettingsMap["MoveInTeamMap"] = remoteConfig.getBoolean("MoveInTeamMap")
							finalRemoteSettingsMap["neededVersionForOnline"] = remoteConfig.getString("neededVersionForOnline")
							finalRemoteSettingsMap["takeStates"] = remoteConfig.getBoolean("takeStates")
							finalRemoteSettingsMap["AbsoluteStop"] = remoteConfig.getBoolean("AbsoluteStop")
							finalRemoteSettingsMap["useATCOD"] = remoteConfig.getBoolean("useATCOD")
							finalRemoteSettingsMap["restartInstantly"] = remoteConfig.getBoolean("restartInstantly")
							finalRemoteSettingsMap["updateMapAfterAppUpdate"] = remoteConfig.getBoolean("updateMapAfterAppUpdate")
							finalRemoteSettingsMap["useCheckForUpdate"] = remoteConfig.getBoolean("useCheckForUpdate")
							finalRemoteSettingsMap["itemsPer150pxRow"] = remoteConfig.getLong("itemsPer150pxRow").toInt()
							finalRemoteSettingsMap["useExportWithLegend"] = remoteConfig.getBoolean("useExportWithLegend")
							finalRemoteSettingsMap["ToUChange"] = remoteConfig.getString("ToUChange")
							finalRemoteSettingsMap["PPChange"] = remoteConfig.getString("PPChange")
							finalRemoteSettingsMap["fetchToKeepTags"] = remoteConfig.getBoolean("fetchToKeepTags")
							finalRemoteSettingsMap["fetchKeyFromDatabaseAndUpload"] = remoteConfig.getBoolean("fetchKeyFromDatabaseAndUpload")
							finalRemoteSettingsMap["versionReason"] = remoteConfig.getString("versionReason")

							// A blank remote reason is replaced by the formatted
							// value_update_for_online text, with the required version inserted.
							if((finalRemoteSettingsMap["versionReason"] as String?).isNullOrBlank()){
								finalRemoteSettingsMap["versionReason"] = getString(R.string.value_update_for_online, finalRemoteSettingsMap["neededVersionForOnline"] as String)
							}

							doAfterwards.invoke()
						}
					}.addOnFailureListener {
						useFallback()
						doAfterwards.invoke()
					}
				}
				else {
					useFallback()
					doAfterwards.invoke()
				}
			}
		}.addOnFailureListener {
			// Reached when the config settings cannot be applied. The exception is recorded only
			// when analytics are allowed, and then the defaults are used.
			if(useAnalytics){
				recordException(it)
			}
			useFallback()
			doAfterwards.invoke()
		}
	}

	/**
	 * Copies every default into finalRemoteSettingsMap under the same keys and types as the remote
	 * branch. Each as cast throws ClassCastException if a default's type changes, for example if
	 * max_query_elements were stored as Int.
	 */
	private fun useFallback(){
		finalRemoteSettingsMap["fullStopMessage"] = remoteSettingsMap["fullStopMessage"] as String
		finalRemoteSettingsMap["previewImageSize"] = remoteSettingsMap["previewImageSize"] as Int
		finalRemoteSettingsMap["previewImageQualityLevel"] = remoteSettingsMap["previewImageQualityLevel"] as Int
		finalRemoteSettingsMap["can_show_all_maps_at_once"] = remoteSettingsMap["can_show_all_maps_at_once"] as Boolean
		finalRemoteSettingsMap["max_team_map_user"] = remoteSettingsMap["max_team_map_user"] as Int
		finalRemoteSettingsMap["error_code"] = remoteSettingsMap["error_code"] as String
		finalRemoteSettingsMap["max_query_elements"] = remoteSettingsMap["max_query_elements"] as Long
		finalRemoteSettingsMap["max_team_maps_count"] = remoteSettingsMap["max_team_maps_count"] as Int
		finalRemoteSettingsMap["team_map_is_beta"] = remoteSettingsMap["team_map_is_beta"] as Boolean
		finalRemoteSettingsMap["latestPP"] = remoteSettingsMap["latestPP"] as String
		finalRemoteSettingsMap["latestToU"] = remoteSettingsMap["latestToU"] as String
		finalRemoteSettingsMap["MoveInTeamMap"] = remoteSettingsMap["MoveInTeamMap"] as Boolean
		finalRemoteSettingsMap["neededVersionForOnline"] = remoteSettingsMap["neededVersionForOnline"] as String
		finalRemoteSettingsMap["takeStates"] = remoteSettingsMap["takeStates"] as Boolean
		finalRemoteSettingsMap["AbsoluteStop"] = remoteSettingsMap["AbsoluteStop"] as Boolean
		finalRemoteSettingsMap["useATCOD"] = remoteSettingsMap["useATCOD"] as Boolean
		finalRemoteSettingsMap["restartInstantly"] = remoteSettingsMap["restartInstantly"] as Boolean
		finalRemoteSettingsMap["updateMapAfterAppUpdate"] = remoteSettingsMap["updateMapAfterAppUpdate"] as Boolean
		finalRemoteSettingsMap["useCheckForUpdate"] = remoteSettingsMap["useCheckForUpdate"] as Boolean
		finalRemoteSettingsMap["itemsPer150pxRow"] = remoteSettingsMap["itemsPer150pxRow"] as Int
		finalRemoteSettingsMap["useExportWithLegend"] = remoteSettingsMap["useExportWithLegend"] as Boolean
		finalRemoteSettingsMap["ToUChange"] = remoteSettingsMap["ToUChange"] as String
		finalRemoteSettingsMap["PPChange"] = remoteSettingsMap["PPChange"] as String
		finalRemoteSettingsMap["fetchToKeepTags"] = remoteSettingsMap["fetchToKeepTags"] as Boolean
		finalRemoteSettingsMap["fetchKeyFromDatabaseAndUpload"] = remoteSettingsMap["fetchKeyFromDatabaseAndUpload"] as Boolean
		// Unlike the remote branch, the reason here is always the formatted text built from the
		// default required version.
		finalRemoteSettingsMap["versionReason"] = getString(R.string.value_update_for_online, remoteSettingsMap["neededVersionForOnline"] as String)
	}

	/**
	 * Shows the blocking terms-of-use dialog unless both the older fixed acceptance key and the
	 * key named by latestToU are true, then hands on to checkForPP. A new latestToU value from
	 * Remote Config therefore asks users again even if they accepted before.
	 */
	private fun initApp(callBindingAndSetView: () -> Unit, onAccepted: (under14: Boolean) -> Unit){
		val preferences = getSharedPreferences("Application settings", Context.MODE_PRIVATE)
		if (// check if the previous ToU and the newest ToU are accepted
		   preferences.getBoolean(
				  "ToU_12_10_2018_Accepted",
				  false
		   )
		   && preferences.getBoolean(finalRemoteSettingsMap["latestToU"] as String, false)) {
			checkForPP(preferences, this, callBindingAndSetView, onAccepted)
		}
		else{
			val alertDialog = AlertDialog.Builder(this)
			alertDialog.setTitle(getString(R.string.text_term_of_use))
			// Users who accepted the older terms see the new-terms text followed by ToUChange;
			// everyone else sees the plain must-accept text.
			alertDialog.setMessage(
				   if (preferences.getBoolean("ToU_12_10_2018_Accepted", false)){
					   getString(R.string.text_accept_new_ToU) + " " + finalRemoteSettingsMap["ToUChange"] as String
				   }
				   else{
					   getString(R.string.text_have_to_accept_terms_of_use)
				   }
			)

			val btn = Button(this)
			val layout = LinearLayout(this)
			val layoutgen = LinearLayout.LayoutParams(
				   LinearLayout.LayoutParams.MATCH_PARENT,
				   LinearLayout.LayoutParams.WRAP_CONTENT
			)
			// setMargins takes pixels, so these values of 12 and 6 are not scaled by density,
			// unlike the elevation below.
			layoutgen.setMargins(12, 6, 12, 6)
			layout.addView(btn, layoutgen)
			btn.background = AppCompatResources.getDrawable(this, R.drawable.rounded_ui_button)
			// About 4 dp in pixels plus 0.5: at density 2.0 the elevation is 8.5 px.
			btn.elevation = (resources.displayMetrics.density * 4) + 0.5f

			val thisActivity = this
			btn.setOnClickListener {
				startActivity(
					   Intent(Intent.ACTION_VIEW,
							  Uri.parse(getString(R.string.url_tou))
					   )
				)}
			btn.text = getString(R.string.text_read_terms_of_use)
			alertDialog.setView(layout)


			// Rejecting ends the whole process with exit code 0, so the app cannot be entered
			// without accepting.
			alertDialog.setNegativeButton(getString(R.string.word_reject)){_,_ -> exitProcess(0)}
			// Accepting re-enables touches on the activity window, stores the current latestToU
			// key together with both fixed keys, and continues to checkForPP.
			alertDialog.setPositiveButton(getString(R.string.word_accept)){
				_,_ ->
				thisActivity.window.clearFlags(
					   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				)
				val editor = preferences.edit()
				editor.putBoolean(finalRemoteSettingsMap["latestToU"] as String,true)
				editor.putBoolean("ToU_26_05_2020_Accepted",
					   true)
				editor.putBoolean("ToU_12_10_2018_Accepted",
					   true)
				editor.apply()
				checkForPP(preferences, thisActivity,callBindingAndSetView, onAccepted)

			}
			val alertDialog2 = alertDialog.create()
			alertDialog2.setCanceledOnTouchOutside(false)
			alertDialog2.setCancelable(false)
			// The dialog can only be closed with its buttons, and FLAG_NOT_TOUCHABLE on the
			// activity window blocks touches to the screen behind it until the accept button
			// clears it.
			window.setFlags(
				   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
			)
			alertDialog2.show()
		}
	}

	/**
	 * Loads the list-expansion and cellular-download preferences, then makes sure a birth date is
	 * stored. Without one, it asks for it and calls itself again after OK. With one, it works out
	 * under14 and moves on to checkPP.
	 */
	private fun checkForPP(preferences: SharedPreferences, thisActivity: MenuActivity, callBindingAndSetView: () -> Unit, onAccepted: (under14: Boolean) -> Unit){
		// The current global value is the default, so nothing changes when the preference was
		// never written.
		keepExpansionState = preferences.getBoolean("KeepExpansionState",
			   keepExpansionState
		)

		updatePreviewImagesOverCellular = preferences.getBoolean("downloadViaCellular", updatePreviewImagesOverCellular)

		// With the keep option on, the saved int is turned into expandableListViewsCount booleans
		// by convertIntToBooleanList; otherwise every entry starts false.
		if (keepExpansionState) {
			MainActivity.expansionState =
				   convertIntToBooleanList(
						 preferences.getInt("ExpansionState", 0),
						 expandableListViewsCount
				   )
		}
		else {
			MainActivity.expansionState = MutableList(expandableListViewsCount){false}
		}

		// An empty string means no birth date has been stored yet.
		val birthString = preferences.getString("birth", "")!!

		if(birthString.isEmpty()){

			val getBirthDateDialog = AlertDialog.Builder(thisActivity).apply {
				setTitle(getString(R.string.text_select_birth_year))
			}

			val today = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
			val birth = Calendar.getInstance()
			var ageFinalDialog: AlertDialog? = null

			// The picker starts at today. Its change listener adds 3 years to the picked date and
			// enables OK only if the result is still before now, so picking today, which lands 3
			// years ahead, keeps OK disabled.
			val datePicker = DatePicker(thisActivity).apply {
				init(
					   today.get(Calendar.YEAR),
					   today.get(Calendar.MONTH),
					   today.get(Calendar.DAY_OF_MONTH),
					   { _, year, month, dayOfMonth ->
						   birth.set(year + 3, month, dayOfMonth)
						   // ageFinalDialog is assigned when the dialog is created below, before
						   // the user can change the picker, so the !! finds it set.
						   ageFinalDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = birth.timeInMillis < System.currentTimeMillis()
					   }
				)
			}

			getBirthDateDialog.apply {
				setView(datePicker)
				// DatePicker months are 0-based and Calendar keeps them so, while the MM pattern
				// writes them 1-based. The yyyy/MM/dd layout fixes the offsets 0–4, 5–7 and 8–10
				// that the substring calls rely on.
				setPositiveButton("OK") { _, _ ->
					preferences.edit().apply {
						putString(
							   "birth",
							   SimpleDateFormat("yyyy/MM/dd").format(
									 Calendar.getInstance().apply {
										 set(
												datePicker.year,
												datePicker.month,
												datePicker.dayOfMonth
										 )
									 }.time
							   )
						)
						apply()
					}
					// Re-entering with the date now stored takes the else branch below.
					checkForPP(preferences,thisActivity,callBindingAndSetView, onAccepted)
				}
				// Cancelling ends the process, just as rejecting the terms does.
				setNegativeButton(getString(R.string.word_cancel)) { _, _ -> exitProcess(0) }
			}
			// maxDate forbids future dates. getButton returns the button only once the dialog is
			// shown, so OK is disabled right after show() and stays disabled until the listener
			// accepts a date.
			ageFinalDialog = getBirthDateDialog.create().apply {
				datePicker.maxDate = System.currentTimeMillis()
				setCanceledOnTouchOutside(false)
				setCancelable(false)
				show()
				getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
			}
			// An explanatory dialog from showAlertDialog is opened right after the date dialog.
			showAlertDialog(
				   thisActivity,
				   getString(R.string.text_select_age_info),
				   getString(R.string.text_select_birth_year)
			)
		}
		else{
			// Rebuilds the stored date with 13 added to the year, so the result is the moment of
			// the thirteenth birthday.
			val over13 = Calendar.getInstance()
			// the stored month is 1-based, Calendar months are 0-based
			over13.set(
				   birthString.substring(0,4).toInt() + 13,
				   birthString.substring(
						 5,
						 7
				   ).toInt() - 1,
				   birthString.substring(8,10).toInt()
			)

			// True while that moment is still in the future; from that exact instant on, it is
			// false.
			val under14 = over13.timeInMillis > System.currentTimeMillis()

			// For this case switchAnalytics is called with false before checkPP runs.
			if(under14) switchAnalytics(thisActivity,false)

			checkPP(preferences, thisActivity,under14,callBindingAndSetView,onAccepted)
		}
	}

	/**
	 * Reads the analytics preference, then either shows the first-start dialog with an optional
	 * analytics opt-in or, on later starts, asks again only if the latestPP key is not yet
	 * accepted. Otherwise it goes straight to activateApp. Both accept paths end by inflating the
	 * layout and calling onAccepted.
	 */
	private fun  checkPP(preferences: SharedPreferences, thisActivity: MenuActivity, under14: Boolean, callBindingAndSetView: () -> Unit, onAccepted: (under14: Boolean) -> Unit){


		// Defaults to false, so without a stored choice analytics stay off.
		useAnalytics = preferences.getBoolean("useAnalytics", false)
		// FirstStart defaults to true, so a fresh install always sees this dialog.
		if (preferences.getBoolean("FirstStart", true)) {

			val alertDialog = AlertDialog.Builder(thisActivity)
			alertDialog.setTitle(getString(R.string.text_privacy_policy))
			alertDialog.setMessage(getString(R.string.text_have_to_accept_policy))
			val btn = Button(thisActivity)
			val layout = LinearLayout(thisActivity).apply {
				orientation = LinearLayout.VERTICAL
				gravity = Gravity.CENTER
			}
			// Starts unchecked. If the opt-in row is never added it stays false, and accepting
			// then passes false to switchAnalytics.
			val checkBox = CheckBox(thisActivity).apply {
				setText(R.string.text_accept_analytics)
				isChecked = false
			}

			val layoutgen: LinearLayout.LayoutParams


			// A row where the opt-in checkbox takes the free width (weight 1) next to an info
			// button whose dialog sets or clears the checkbox.
			val layout2 =
				   LinearLayout(thisActivity).apply {
					   orientation = LinearLayout.HORIZONTAL
					   addView(checkBox, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
					   gravity = Gravity.CENTER
					   addView(Button(thisActivity).apply {
						   background = AppCompatResources.getDrawable(
								 thisActivity,
								 R.drawable.ic_info_black_24dp
						   )
						   setText(R.string.word_analytics)
						   layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
						   setOnClickListener {
							   val alertDialog2 = AlertDialog.Builder(thisActivity).apply {
								   setTitle(getString(R.string.word_analytics))
								   setMessage(
										 getString(R.string.analyticsInfo) + " ${getString(R.string.text_you_can_change_it_later_it_the_options)}"
								   )
								   setNegativeButton(
										 getString(R.string.word_disable)
								   ) { _, _ -> checkBox.isChecked = false }
								   setPositiveButton(
										 getString(R.string.word_accept)
								   ) { _, _ -> checkBox.isChecked = true }
							   }.create()

							   alertDialog2.show()
						   }
					   })

				   }

			layoutgen = LinearLayout.LayoutParams(
				   LinearLayout.LayoutParams.MATCH_PARENT,
				   LinearLayout.LayoutParams.WRAP_CONTENT
			)
			layoutgen.setMargins(12, 6, 12, 6)
			layout.addView(btn, layoutgen)
			btn.background = AppCompatResources.getDrawable(
				   thisActivity,
				   R.drawable.rounded_ui_button
			)
			btn.elevation = (thisActivity.resources.displayMetrics.density * 4) + 0.5f

			btn.setOnClickListener {
				startActivity(
					   Intent(
							 Intent.ACTION_VIEW,
							 Uri.parse(getString(R.string.url_pp))
					   )
				)
			}
			btn.text = getString(R.string.text_read_Privacy_Policy)
			alertDialog.setView(layout)


			// The default's year lies far ahead, so with no stored birth date underAge comes out
			// true and the opt-in row stays hidden.
			val birthString = preferences.getString("birth", "3000/12/30")!!
			val over13 = Calendar.getInstance()
			// the stored month is 1-based, Calendar months are 0-based
			over13.set(
				   birthString.substring(0,4).toInt() + 13,
				   birthString.substring(
						 5,
						 7
				   ).toInt() - 1,
				   birthString.substring(8,10).toInt()
			)
			// Uses >=, so here the birthday instant itself still counts as under age, while
			// checkForPP uses >.
			val underAge = over13.timeInMillis >= System.currentTimeMillis()
			if(!underAge){
				layout.addView(layout2)
			}

			alertDialog.setNegativeButton(getString(R.string.word_reject)) { _, _ -> exitProcess(0) }
			alertDialog.setPositiveButton(getString(R.string.word_accept)) { _, _ ->
				thisActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
				// Analytics follow the checkbox: true only if the row was shown and the user
				// checked it.
				switchAnalytics(thisActivity,checkBox.isChecked)
				saveDefaultMap(thisActivity)
				preferences.edit().apply {
					// Both spellings of the first-start flag are cleared, and the current latestPP
					// key and the fixed key are marked accepted.
					putBoolean("FirstStart", false)
					putBoolean("firstStart", false)
					putBoolean(finalRemoteSettingsMap["latestPP"] as String, true)
					putBoolean("PP_26_05_2020_Accepted", true)
					apply()
				}
				// valueOf has no fallback here, so a stored name that matches no FieldAction
				// constant throws IllegalArgumentException; activateApp catches this case.
				onLongClickAction = FieldAction.valueOf(
					   preferences.getString(
							 "onLongClick",
							 "AddSubItem"
					   ) ?: "AddSubItem"
				)
				// The history and the pending move are reset before the layout is inflated.
				historyIndex = 0
				MainActivity.toBeMovedField = null

				historyList.clear()

				// The binding must exist before onAccepted, because the ready callback reads
				// activity.binding.
				callBindingAndSetView()

				// onAccepted runs in every branch without waiting for a permission result. Request
				// code 120 is used only when useLegacyStorage is set.
				if(
					   ContextCompat.checkSelfPermission(
							 applicationContext,
							 Manifest.permission.READ_EXTERNAL_STORAGE
					   ) == PackageManager.PERMISSION_GRANTED
				) {
					canWriteExternal = true

					onAccepted.invoke(underAge)
				} else {
					if(useLegacyStorage){
						ActivityCompat.requestPermissions(
							   thisActivity,
							   arrayOf(
									 Manifest.permission.WRITE_EXTERNAL_STORAGE
							   ),
							   120
						)
						onAccepted.invoke(underAge)
					}
					else {
						onAccepted.invoke(underAge)
					}

				}
			}
			val alertDialog2 = alertDialog.create()
			alertDialog2.setCanceledOnTouchOutside(false)
			alertDialog2.setCancelable(false)
			thisActivity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
			alertDialog2.show()
		}
		else{

			// Returning users continue directly only if both the fixed key and the current
			// latestPP key are true; otherwise a dialog shows PPChange and asks again.
			if(preferences.getBoolean("PP_26_05_2020_Accepted", false) && preferences.getBoolean(finalRemoteSettingsMap["latestPP"] as String, false)){

				activateApp(callBindingAndSetView,preferences, thisActivity, onAccepted, under14)
			}
			else{
				val alertDialog = AlertDialog.Builder(thisActivity)
				alertDialog.setTitle(getString(R.string.text_privacy_policy))

				alertDialog.setMessage(getString(R.string.text_accept_new_pp) + " " + (finalRemoteSettingsMap["PPChange"] as String))

				val btn = Button(thisActivity)
				val layout = LinearLayout(thisActivity)
				val layoutgen = LinearLayout.LayoutParams(
					   LinearLayout.LayoutParams.MATCH_PARENT,
					   LinearLayout.LayoutParams.WRAP_CONTENT
				)
				layoutgen.setMargins(12, 6, 12, 6)
				layout.addView(btn, layoutgen)
				btn.background = AppCompatResources.getDrawable(
					   thisActivity,
					   R.drawable.rounded_ui_button
				)
				btn.elevation = (thisActivity.resources.displayMetrics.density * 4) + 0.5f
				btn.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.url_pp)))
				)}
				btn.text = getString(R.string.text_read_Privacy_Policy)
				alertDialog.setView(layout)

				alertDialog.setNegativeButton(getString(R.string.word_reject)) { _, _ ->
					exitProcess(0)
				}
				// Accepting clears the touch block, stores both keys and continues to activateApp.
				// This path leaves analytics and the first-start flags unchanged.
				alertDialog.setPositiveButton(getString(R.string.word_accept)) { _, _ ->
					thisActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
					preferences.edit().apply {
						putBoolean(finalRemoteSettingsMap["latestPP"] as String, true)
						putBoolean("PP_26_05_2020_Accepted", true)
						apply()
					}

					activateApp(callBindingAndSetView, preferences, thisActivity, onAccepted, under14)
				}
				val alertDialog2 = alertDialog.create()
				alertDialog2.setCanceledOnTouchOutside(false)
				alertDialog2.setCancelable(false)
				thisActivity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
				alertDialog2.show()
			}
		}
	}

	/**
	 * The final step for returning users. It inflates the layout first, restores the long-click
	 * action, resets the history and the pending move, sets canWriteExternal when read access is
	 * granted, and always calls onAccepted with under14.
	 */
	private fun activateApp(callBindingAndSetView: () -> Unit, preferences: SharedPreferences, thisActivity: MenuActivity, onAccepted: (under14: Boolean) -> Unit, under14: Boolean){
		callBindingAndSetView()

		// A missing preference gives AddSubItem; a stored name that matches no constant lands on
		// FieldAction.Move.
		onLongClickAction = try {
			FieldAction.valueOf(
				   preferences.getString(
						 "onLongClick",
						 "AddSubItem"
				   ) ?: "AddSubItem"
			)
		} catch (e: Exception) {
			FieldAction.Move
		}
		historyIndex = 0
		MainActivity.toBeMovedField = null
		historyList.clear()
		if (
			   ContextCompat.checkSelfPermission(
					 applicationContext,
					 Manifest.permission.READ_EXTERNAL_STORAGE
			   ) == PackageManager.PERMISSION_GRANTED
		) {
			canWriteExternal = true
			onAccepted.invoke(under14)
		}
		else {
			// With useLegacyStorage, read permission is requested under code 120, but onAccepted
			// runs right away either way.
			if(useLegacyStorage){
				ActivityCompat.requestPermissions(
					   thisActivity,
					   arrayOf(
							 Manifest.permission.READ_EXTERNAL_STORAGE
					   ),
					   120
				)
			}
			onAccepted.invoke(under14)
		}
	}


	var allMaps = ArrayList<String>()
	/**
	 * If a crash cause was stored, asks the user for a short description. On Send, it pushes the
	 * time, cause and text under crashReportOverviews in the Realtime Database. setWasCrashed is
	 * called afterwards in every case.
	 */
	internal fun checkIfCrashed() {
		val preferences = getSharedPreferences(
			   "Application settings",
			   Context.MODE_PRIVATE
		)
		// Expected in the form time;cause. A missing value gives an empty string and no dialog.
		val crashCause = preferences.getString("wasCrashedLast", "")

		if (!crashCause.isNullOrEmpty()) {
			val alertDialog = AlertDialog.Builder(this)
			alertDialog.setTitle(getString(R.string.text_crash_last_time))
			val layout = ScrollView(this)
			layout.removeAllViews()
			val internalLayout = LinearLayout(this)
			internalLayout.orientation = LinearLayout.VERTICAL
			val textView = TextView(this)
			textView.text = getString(R.string.text_send_quick_overview_of_actions_led_to_crash)
			internalLayout.addView(textView)
			layout.addView(internalLayout)
			val editText = EditText(this)
			editText.hint = getString(R.string.hint_overview)
			internalLayout.addView(editText)
			alertDialog.setView(layout)

			// The user's text is also set as a Crashlytics key when crashlytics is not null.
			alertDialog.setPositiveButton(getString(R.string.word_send)) { _, _ ->
				crashlytics?.setCustomKey("UserBugReport", editText.text.toString())
				try {
					val crashOverview = HashMap<String,String>()
					// The value is split at the first semicolon; without one, both parts are the
					// whole string. Slashes become ",,,", so "a/b" is stored as "a,,,b".
					crashOverview["time"] = crashCause.substringBefore(";")
					crashOverview["cause"] = crashCause.substringAfter(";").replace("/",",,,")
					crashOverview["overview"] = editText.text.toString().replace("/",",,,")
					// push() stores each report under a newly generated child key. Success shows a
					// thank-you toast and records the cause as an exception; failure is recorded
					// only when analytics are allowed.
					FirebaseDatabase.getInstance().getReference("crashReportOverviews")
						   .push().setValue(crashOverview).addOnSuccessListener {
							   Toast.makeText(this,getString(R.string.text_thank_you),Toast.LENGTH_LONG).show()
							   recordException(Throwable(crashCause.substringAfter(";")))
						   }.addOnFailureListener {
							   if(useAnalytics){
								   recordException(it)
							   }
						   }
					if(useAnalytics){
						firebaseAnalytics?.logEvent("CrashOverviewSent",null)
					}
				} catch (e: Exception) {
					if(useAnalytics){
						recordException(Throwable(crashCause.substringAfter(";")))
						recordException(e)
					}
				}
			}
			// Cancelling only logs an event, and only when analytics are on.
			alertDialog.setNegativeButton(R.string.word_cancel){_,_ ->
				if(useAnalytics){
					firebaseAnalytics?.logEvent("CrashOverviewDenied",null)
				}
			}
			// Send stays disabled until the text is non-blank. The button exists only after
			// show(), hence this order.
			val alertDialog2 = alertDialog.show()
			alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
			editText
				   .addTextChangedListener(
						 CrashOverviewTextWatcher(
							   alertDialog2,
							   editText
						 )
				   )
		}
		// Runs whether or not a dialog was shown, with an empty Throwable and true.
		setWasCrashed(this, Throwable(""), true)
	}


	/**
	 * Enables the dialog's positive button only when the watched text has non-whitespace content,
	 * so "   " keeps it disabled. The !! calls require both constructor arguments to be non-null.
	 */
	private class CrashOverviewTextWatcher(
		   private val dialog: AlertDialog?,
		   private val editText: EditText?
	) : TextWatcher {
		override fun beforeTextChanged(
			   charSequence: CharSequence?,
			   start: Int,
			   count: Int,
			   after: Int
		) {
		}

		override fun onTextChanged(
			   charSequence: CharSequence?,
			   start: Int,
			   before: Int,
			   count: Int
		) {
		}

		override fun afterTextChanged(editable: Editable) {
			dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
				   editText!!.text.toString().isNotBlank()
		}
	}

	/**
	 * @suppress
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Handled items return true; any other item goes to the superclass.
		when (item.itemId) {
			R.id.openGlobalSettings -> {
				// Ignored until the ready callback sets loaded. mapType is set to -1 before the
				// settings screen opens.
				if(loaded){
					currentMap.mapType = -1
					startActivity(Intent(this, SettingsActivity::class.java))
				}
			}
			R.id.show_licenses -> {

				// Carries type "license" and is started directly when isNetworkAvailable reports
				// no network.
				val intent = Intent(this, LicensesActivity::class.java)
					   .also { it.putExtra("type", "license") }

				// falls back to the local license page if the browser can't be opened

				 if(isNetworkAvailable(this)){
					 try {
						 startActivity(Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.url_license))))
					 } catch (e: Exception) {
						 // The exception is recorded only when analytics are allowed.
						 if(useAnalytics){
							 recordException(e)
						 }

						 startActivity(intent)
					 }
				}
				else{
					startActivity(intent)
				}

			}
			R.id.privacyPolice -> {
				val intent = Intent(this, LicensesActivity::class.java)
					   .also { it.putExtra("type", "privacyPolicy") }

				if(isNetworkAvailable(this)){
					try {
						startActivity(Intent(Intent.ACTION_VIEW,
							   Uri.parse(getString(R.string.url_pp))))
					} catch (e: Exception) {
						if(useAnalytics){
							recordException(e)
						}

						startActivity(intent)
					}
				}
				else{
					startActivity(intent)
				}
			}
			R.id.termOfUse -> {
				val intent = Intent(this, LicensesActivity::class.java)
					   .also { it.putExtra("type", "termsOfUse") }

				if(isNetworkAvailable(this)) {
					try {
						startActivity(Intent(Intent.ACTION_VIEW,
							   Uri.parse(getString(R.string.url_tou))))
					} catch (e: Exception) {
						if(useAnalytics){
							recordException(e)
						}

						startActivity(intent)
					}
				}
				else{
					startActivity(intent)
				}
			}
			else -> return super.onOptionsItemSelected(item)
		}

		return true
	}

}
