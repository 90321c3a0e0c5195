// Stand-in for Firebase Remote Config: the defaults the app gives, and values fetched from
// <backend dir>/remoteconfig.json on this machine (a flat JSON object, e.g. {"AbsoluteStop": true}).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.BackendFolder
import com.google.firebase.BackendJson

/**
 * fetch reads the file (a missing file holds no values), activate makes what was fetched active,
 * and get* returns the active value, else the default, else "", 0 or false.
 */
class FirebaseRemoteConfig private constructor() {
    private val lock = Any()
    private var defaults: Map<String, Any> = emptyMap()
    private var fetched: Map<String, Any>? = null
    private var active: Map<String, Any> = emptyMap()

    /**
     * The settings only limit how often and how long the real service is asked; reading a local
     * file needs neither, so they are accepted and every fetch reads the file again.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult<Void>(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        synchronized(lock) { this.defaults = HashMap(defaults) }
        return Tasks.forResult<Void>(null)
    }

    /** Fails when the file is not a JSON object. The interval is not applied (see setConfigSettingsAsync). */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val values = try {
            readFile()
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        synchronized(lock) { fetched = values }
        return Tasks.forResult<Void>(null)
    }

    /** True when fetched values were made active, false when there was nothing new to activate. */
    fun activate(): Task<Boolean> {
        synchronized(lock) {
            val values = fetched ?: return Tasks.forResult(false)
            active = values
            fetched = null
        }
        return Tasks.forResult(true)
    }

    /** Numbers and booleans as text, e.g. "700" or "true"; objects and lists as JSON. */
    fun getString(key: String): String = when (val value = valueOf(key)) {
        null -> ""
        is String -> value
        is Map<*, *>, is List<*> -> BackendJson.toJson(value)
        else -> value.toString()
    }

    /** 0 when the value is not a whole number. */
    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    /** True for "true", "1", "yes", "on" (and "t", "y"), in any case; false otherwise. */
    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_WORDS

    private fun valueOf(key: String): Any? = synchronized(lock) { active[key] ?: defaults[key] }

    private fun readFile(): Map<String, Any> {
        val file = BackendFolder.file(FILE_NAME)
        val content = BackendJson.read(file) ?: return emptyMap()
        if (content !is Map<*, *>) throw IllegalStateException("$file must hold a JSON object")
        val values = HashMap<String, Any>()
        for ((key, value) in content) if (value != null) values[key as String] = value
        return values
    }

    companion object {
        const val FILE_NAME = "remoteconfig.json"

        private val TRUE_WORDS = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
