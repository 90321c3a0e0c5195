// Part of the stand-in for Firebase Realtime Database: the keys push() makes, unique and sorting
// in the order they were made.
package com.google.firebase.database

import java.security.SecureRandom

/**
 * A key is 20 characters from an alphabet in ASCII order: 8 for the time in milliseconds, then 12
 * random ones. Within one millisecond the random part counts up, so keys made later always sort
 * later, also when the clock steps back.
 */
internal object PushIds {
    private const val ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()
    private var lastTime = Long.MIN_VALUE
    private val tail = IntArray(12)

    @Synchronized
    fun next(): String {
        // Firebase takes the clock as it is, so its keys can sort earlier after the clock steps
        // back; here a clock of 990 after 1000 reuses 1000 and counts up.
        val now = maxOf(System.currentTimeMillis(), lastTime)
        if (now == lastTime) {
            var i = tail.size - 1
            while (i >= 0 && tail[i] == ALPHABET.length - 1) {
                tail[i] = 0
                i--
            }
            if (i >= 0) tail[i]++
        } else {
            for (i in tail.indices) tail[i] = random.nextInt(ALPHABET.length)
        }
        lastTime = now

        val key = CharArray(20)
        var time = now
        for (i in 7 downTo 0) {
            key[i] = ALPHABET[(time % ALPHABET.length).toInt()]
            time /= ALPHABET.length
        }
        for (i in tail.indices) key[8 + i] = ALPHABET[tail[i]]
        return String(key)
    }
}
