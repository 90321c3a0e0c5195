// Stand-in for Firebase Dynamic Links' DynamicLink and its builders: makes short links kept on
// this machine (<backend dir>/links.json).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Unlike Firebase, there is no long link: buildDynamicLink and getUri are absent, so only
 * buildShortDynamicLink gives a link.
 */
class DynamicLink private constructor() {

    /**
     * Only the link and the domain prefix matter here. The other parameters shape the real
     * service's preview page, store redirect and analytics, which this machine has none of, so
     * they are accepted and not used.
     */
    class Builder internal constructor() {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null

        fun setLink(link: Uri): Builder {
            this.link = link
            return this
        }

        /** E.g. "https://links.example"; short links are "<prefix>/<key>". */
        fun setDomainUriPrefix(domainUriPrefix: String): Builder {
            this.domainUriPrefix = domainUriPrefix
            return this
        }

        fun setAndroidParameters(parameters: AndroidParameters): Builder = this

        fun setGoogleAnalyticsParameters(parameters: GoogleAnalyticsParameters): Builder = this

        fun setNavigationInfoParameters(parameters: NavigationInfoParameters): Builder = this

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters): Builder = this

        /** Fails without a link or an http(s) domain prefix, or when links.json cannot be written. */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val link = link ?: return Tasks.forException(IllegalArgumentException("No link set: call setLink"))
            val prefix = domainUriPrefix
            val scheme = prefix?.let { Uri.parse(it).scheme }
            // Firebase also refuses a prefix that is not set up for the project; here any http or
            // https prefix is accepted.
            if (prefix == null || !(scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true))) {
                return Tasks.forException(IllegalArgumentException("No http(s) domain prefix set: call setDomainUriPrefix"))
            }
            val shortLink = try {
                LinkStore.shorten(prefix, link.toString())
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            return Tasks.forResult(ShortDynamicLink(Uri.parse(shortLink), Uri.parse("$shortLink?d=1")))
        }
    }

    class AndroidParameters private constructor() {
        class Builder(packageName: String) {
            fun setMinimumVersion(minimumVersion: Int): Builder = this
            fun build(): AndroidParameters = AndroidParameters()
        }
    }

    class GoogleAnalyticsParameters private constructor() {
        class Builder {
            fun build(): GoogleAnalyticsParameters = GoogleAnalyticsParameters()
        }
    }

    class NavigationInfoParameters private constructor() {
        class Builder {
            fun setForcedRedirectEnabled(forcedRedirectEnabled: Boolean): Builder = this
            fun build(): NavigationInfoParameters = NavigationInfoParameters()
        }
    }

    class SocialMetaTagParameters private constructor() {
        class Builder {
            fun setTitle(title: String): Builder = this
            fun setDescription(description: String): Builder = this
            fun setImageUrl(imageUrl: Uri): Builder = this
            fun build(): SocialMetaTagParameters = SocialMetaTagParameters()
        }
    }
}
