// Stand-in for Firebase Dynamic Links' ShortDynamicLink: a short link made and kept on this machine.
package com.google.firebase.dynamiclinks

import android.net.Uri

class ShortDynamicLink internal constructor(
    val shortLink: Uri?,
    /** The short link with "?d=1". */
    val previewLink: Uri?
)
