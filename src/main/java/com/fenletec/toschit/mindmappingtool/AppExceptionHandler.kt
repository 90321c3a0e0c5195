/*
 * Replaces the thread's uncaught-exception handling with one that tracks the most recently started
 * activity through lifecycle callbacks. On a crash it does one of two things. It can relaunch
 * MenuActivity in a fresh task, at most once per distinct exception. Otherwise it forwards the
 * crash to the given crashlytics and system handlers. The choice depends on useAnalytics and on
 * flags read from finalRemoteSettingsMap. Every path of uncaughtException ends in killThisProcess,
 * and setWasCrashed records a timestamp and message in shared preferences.
 */
package com.fenletec.toschit.mindmappingtool

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import java.util.Calendar
import kotlin.system.exitProcess

@SuppressLint("ApplySharedPref")
class AppExceptionHandler(private val systemHandler: Thread.UncaughtExceptionHandler, private val crashlyticsHandler: Thread.UncaughtExceptionHandler, application: Application, startActivity: Activity): Thread.UncaughtExceptionHandler {

    /**
     * Intent extra keys; a restart intent carries both so the next crash can tell whether it
     * repeats the one that caused the restart.
     */
    companion object {
        private const val RESTARTED = "appExceptionHandler_restarted"
        private const val LAST_EXCEPTION = "appExceptionHandler_lastException"
    }

    /**
     * Counts started activities, the given one (already started) included. At zero or below, no
     * activity is tracked and crashes skip the restart path.
     */
    private var startCount = 1
    /**
     * Context for reading restart extras and launching the restart; null means crashes go straight
     * to the handlers.
     */
    private var lastStartedActivity: Activity? = startActivity

    init {
        // Registered once in the constructor, so only activity starts after construction are
        // counted on top of the initial 1.
        application.registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
                startCount++
                lastStartedActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            // Stopping also drops outputStream, ignoring any close failure.
            override fun onActivityStopped(activity: Activity) {
                startCount--
                if (startCount <= 0) lastStartedActivity = null
                try {
                    outputStream?.close()
                    outputStream = null
                } catch (e: Exception) {
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            // Destroy does not change startCount; it only clears the activity if the count is
            // already at zero or below.
            override fun onActivityDestroyed(activity: Activity) {
                if (startCount <= 0) lastStartedActivity = null
                try {
                    outputStream?.close()
                    outputStream = null
                } catch (e: Exception) {
                }
            }
        })
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Requires the map to hold a Boolean under this key; a missing or non-Boolean value makes
        // the cast throw inside the handler.
        val restartInstantly = (finalRemoteSettingsMap["restartInstantly"] as Boolean)
        Log.e("Crash", e.message ?: "")
        Log.d("Crash", "my uncaughtException Handler")
        val lastStartedActivity = lastStartedActivity
        if(lastStartedActivity == null) {
            killThisProcess {
                crashlyticsHandler.uncaughtException(t, e)
                systemHandler.uncaughtException(t, e)
            }
            return
        }
        // These extras are present only if the activity was launched by the restart intent built
        // below.
        val hasRestartedProperty = lastStartedActivity.intent.getBooleanExtra(RESTARTED, false)
        val lastException = lastStartedActivity.intent.getSerializableExtra(LAST_EXCEPTION) as Throwable?
        if(useAnalytics && restartInstantly && (!hasRestartedProperty || !isSameException(e, lastException))) {
            setWasCrashed(lastStartedActivity, e)
            killThisProcess {
                crashlyticsHandler.uncaughtException(t, e)
                // NEW_TASK with CLEAR_TASK starts MenuActivity as the root of a fresh task,
                // discarding the old back stack.
                val intent = Intent(lastStartedActivity, MenuActivity::class.java)
                    .putExtra(RESTARTED, true)
                    .putExtra(LAST_EXCEPTION, e)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                lastStartedActivity.finish()
                lastStartedActivity.startActivity(intent)
            }
        } else {
            // Crashlytics sees the crash here only when analytics is on but instant restart is
            // off; the crash record also needs useATCOD.
            if(!restartInstantly && useAnalytics) {
                if(finalRemoteSettingsMap["useATCOD"] as Boolean) {
                    setWasCrashed(lastStartedActivity, e)
                }
                crashlyticsHandler.uncaughtException(t, e)
            }
            Log.d("Crash", "The system exception handler will handle the caught exception.")
            killThisProcess {
                systemHandler.uncaughtException(t, e)
            }
        }
    }

    /**
     * Treats two throwables as the same crash when class, top stack frame and message all match; a
     * null previous exception never matches.
     */
    private fun isSameException(originalException: Throwable, lastException: Throwable?): Boolean {
        if(lastException == null) return false
        return originalException::class.java == lastException::class.java
                && originalException.stackTrace[0] == lastException.stackTrace.getOrNull(0)
                && originalException.message == lastException.message
    }

    /**
     * The action runs before the kill; exitProcess follows in case killProcess has not already
     * ended the process.
     */
    private fun killThisProcess(action: () -> Unit = {}) {
        action()
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }
}

fun setWasCrashed(activity: Activity, e: Throwable, reset: Boolean = false) {
    val editor = activity.getSharedPreferences("Application settings", MODE_PRIVATE).edit()
    val calendar = Calendar.getInstance()
    // Month gets +1 because Calendar months are zero-based; fields are unpadded, with two spaces
    // before hour:minute.
    val date = calendar.get(Calendar.DAY_OF_MONTH).toString() + " " +
            (calendar.get(Calendar.MONTH) + 1) + " " +
            calendar.get(Calendar.YEAR) + "  " +
            calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)
    // With reset set, an empty string replaces the record instead of the "date;message" value.
    editor.putString("wasCrashedLast", if(reset) "" else "$date;${e.message}")
    // commit writes synchronously, so the record is saved before the caller kills the process.
    editor.commit()
}
