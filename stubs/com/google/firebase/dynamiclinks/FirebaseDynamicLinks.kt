// Stand-in for Firebase Dynamic Links: short links made and kept on this machine
// (<backend dir>/links.json), and the link read from the intent that opens the app.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    /**
     * The link in intent.data: a short link made here gives its long link, another http(s) link
     * gives itself, anything else (or no data) gives null. The click time is the first time this
     * intent is read, kept in the intent, so reading the same intent again gives the same time.
     */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        val data = intent?.data ?: return Tasks.forResult<PendingDynamicLinkData?>(null)
        val longLink = try {
            LinkStore.resolve(data.toString())
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        val link = when {
            longLink != null -> Uri.parse(longLink)
            data.scheme.equals("http", ignoreCase = true) || data.scheme.equals("https", ignoreCase = true) -> data
            else -> return Tasks.forResult<PendingDynamicLinkData?>(null)
        }
        if (!intent.hasExtra(EXTRA_CLICK_TIMESTAMP)) {
            intent.putExtra(EXTRA_CLICK_TIMESTAMP, System.currentTimeMillis())
        }
        val clickTimestamp = intent.getLongExtra(EXTRA_CLICK_TIMESTAMP, 0L)
        return Tasks.forResult<PendingDynamicLinkData?>(PendingDynamicLinkData(link, clickTimestamp))
    }

    companion object {
        private const val EXTRA_CLICK_TIMESTAMP = "com.google.firebase.dynamiclinks.localClickTimestamp"
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
