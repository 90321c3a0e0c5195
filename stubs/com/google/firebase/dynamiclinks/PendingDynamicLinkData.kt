// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the link that opened the app and
// when it was first seen.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(
    val link: Uri?,
    /** Milliseconds since 1970. */
    val clickTimestamp: Long
)
