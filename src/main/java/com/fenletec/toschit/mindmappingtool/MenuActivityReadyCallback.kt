/*
 * Finishes start-up once the age checks pass by posting a runnable to the root view. The runnable
 * links mapLocationView to the NavController of the NavHostFragment in fragmentContainerView,
 * ignores reselection of an item, and ends by setting the activity's loaded flag. Otherwise, it
 * enables Analytics, Crashlytics and in-app messaging and shows any pending crash dialog when
 * useAnalytics is set, then routes an incoming dynamic link. It reads activity.binding, so
 * MenuActivityInflater must have run first; both do nothing for a finishing or destroyed activity.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Toast
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.inappmessaging.FirebaseInAppMessaging

class MenuActivityReadyCallback(private val activity: MenuActivity) : Function1<Boolean, Unit> {
    override fun invoke(under14: Boolean) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val runnable = Runnable {
                val navController = (activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView) as NavHostFragment).navController
                activity.binding.mapLocationView.setupWithNavController(navController)
                activity.binding.mapLocationView.setOnItemReselectedListener {
                    // do nothing
                }
                // For a user under 14, the navigation bar is hidden and neither analytics
                // nor deep links are set up.
                if (under14) {
                    activity.binding.mapLocationView.visibility = View.GONE
                } else {
                    if (useAnalytics) {
                        // The handler in place before set-up is saved, then an empty one is
                        // installed and Crashlytics is enabled, and the handler in place at that
                        // point is read. Both captured handlers go to AppExceptionHandler, and the
                        // !! require each to be non-null.
                        val firebaseCloudMessagingDefaultExceptionHandler =
                            Thread.getDefaultUncaughtExceptionHandler()
                        firebaseAnalytics =
                            FirebaseAnalytics.getInstance(activity.applicationContext)
                        firebaseAnalytics?.setAnalyticsCollectionEnabled(true)
                        Thread.setDefaultUncaughtExceptionHandler {_, _ ->}
                        crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics?.setCrashlyticsCollectionEnabled(true)
                        val crashlyticsDefaultExceptionHandler =
                            Thread.getDefaultUncaughtExceptionHandler()
                        val application = activity.application
                        Thread.setDefaultUncaughtExceptionHandler(
                            AppExceptionHandler(
                                firebaseCloudMessagingDefaultExceptionHandler!!,
                                crashlyticsDefaultExceptionHandler!!,
                                application, activity
                            )
                        )
                        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(true)
                        activity.checkIfCrashed()
                    }

                    // The listener is tied to the activity's lifecycle. A link with the expected
                    // host opens the online menu for its param= form or the map explorer for its
                    // map= form, and does nothing for any other path. A link with another host
                    // shows a toast, and no link does nothing.
                    FirebaseDynamicLinks.getInstance().getDynamicLink(activity.intent)
                        .addOnSuccessListener(activity) { data ->
                            if (data != null) {
                                val deepLink = data.link
                                if ("$deepLink".contains("links.example")) {
                                    if ("$deepLink".contains("links.example/param=")) {
                                        navController.navigate(R.id.onlineMenuFragment)
                                    } else if ("$deepLink".contains("links.example/map=")) {
                                        navController.navigate(R.id.onlineMapExplorerFragment)
                                    }
                                } else {
                                    Toast.makeText(activity,"Invalid link", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                }
                activity.loaded = true
            }
            // Posting defers the setup to a later main-thread pass after setContentView, and
            // loaded becomes true only when the runnable finishes.
            activity.binding.root.post(runnable)
        }
    }
}
