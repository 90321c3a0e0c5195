// Part of the stand-in for Firebase Dynamic Links: the short links made on this machine, kept in
// <backend dir>/links.json as {"<short link>": "<long link>"}.
package com.google.firebase.dynamiclinks

import com.google.firebase.BackendFolder
import com.google.firebase.BackendJson
import java.security.SecureRandom

internal object LinkStore {
    const val FILE_NAME = "links.json"
    private const val KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private const val KEY_LENGTH = 17
    private val random = SecureRandom()

    /** Makes and keeps a new "<domainUriPrefix>/<key>" that leads to [longLink]. */
    @Synchronized
    fun shorten(domainUriPrefix: String, longLink: String): String {
        val file = BackendFolder.file(FILE_NAME)
        val links = read()
        var shortLink: String
        do {
            val key = CharArray(KEY_LENGTH) { KEY_CHARS[random.nextInt(KEY_CHARS.length)] }
            shortLink = domainUriPrefix.trimEnd('/') + "/" + String(key)
        } while (shortLink in links)
        links[shortLink] = longLink
        BackendJson.write(file, links)
        return shortLink
    }

    /** The long link a short link made here leads to (a trailing "/" is ignored), else null. */
    @Synchronized
    fun resolve(link: String): String? {
        val links = read()
        return links[link] ?: links[link.trimEnd('/')]
    }

    private fun read(): LinkedHashMap<String, String> {
        val file = BackendFolder.file(FILE_NAME)
        val content = BackendJson.read(file) ?: return LinkedHashMap()
        if (content !is Map<*, *>) throw IllegalStateException("$file must hold a JSON object")
        val links = LinkedHashMap<String, String>()
        for ((shortLink, longLink) in content) if (longLink != null) links[shortLink as String] = longLink.toString()
        return links
    }
}
