// Part of the stand-in for Firebase Realtime Database: the values its tree holds, their order,
// and the paths that lead to them.
package com.google.firebase.database

import java.util.TreeMap
import kotlin.math.floor

/**
 * A node of the tree is a String, Long, Double, Boolean, or a non-empty Map<String, node> sorted
 * by [KEY_ORDER]; a missing node is null. A node is never changed once it is in the tree: a write
 * builds new maps along its path, so snapshots can share nodes safely.
 */
internal object TreeNodes {

    /** "/Users/a/b", "Users/a/b/" and "Users/a/b" all give [Users, a, b]; "" and "/" give the root. */
    fun parsePath(path: String): List<String> {
        val segments = path.split('/').filter { it.isNotEmpty() }
        for (segment in segments) checkKey(segment, path)
        return segments
    }

    fun pathString(path: List<String>): String = "/" + path.joinToString("/")

    /** Like the real database: no '.', '#', '$', '[', ']', '/' or control characters in a key. */
    fun checkKey(key: String, where: String) {
        // Firebase also refuses keys longer than 768 bytes in UTF-8; here a key of any length is
        // kept.
        val bad = key.isEmpty() || key.any { it in ".#$[]/" || it.code < 32 || it.code == 127 }
        if (bad) throw DatabaseException(
            "Invalid key \"$key\" in \"$where\": keys may not be empty or contain '.', '#', '$', '[', ']', '/' or control characters"
        )
    }

    /**
     * Turns a value given to setValue (or read from the JSON file) into a node: maps and lists
     * become maps (a list's keys are "0", "1", ...), numbers become Long when whole and Double
     * otherwise, null entries and empty maps disappear.
     */
    fun fromValue(value: Any?, where: String): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Long, is Int, is Short, is Byte -> (value as Number).toLong()
        is Double, is Float -> fromDouble((value as Number).toDouble(), where)
        is Map<*, *> -> {
            val map = TreeMap<String, Any>(KEY_ORDER)
            for ((key, child) in value) {
                if (key !is String) {
                    throw DatabaseException("Map keys must be strings, found ${key?.javaClass?.name} at \"$where\"")
                }
                checkKey(key, where)
                val node = fromValue(child, "$where/$key")
                if (node != null) map[key] = node
            }
            if (map.isEmpty()) null else map
        }
        is List<*> -> {
            val map = TreeMap<String, Any>(KEY_ORDER)
            value.forEachIndexed { index, child ->
                val node = fromValue(child, "$where/$index")
                if (node != null) map[index.toString()] = node
            }
            if (map.isEmpty()) null else map
        }
        else -> throw DatabaseException(
            "Cannot store a ${value.javaClass.name} at \"$where\": only maps, lists, strings, numbers, booleans and null are kept"
        )
    }

    private fun fromDouble(number: Double, where: String): Any {
        if (number.isNaN() || number.isInfinite()) throw DatabaseException("Cannot store $number at \"$where\"")
        val fitsLong = number >= -9.223372036854775808E18 && number < 9.223372036854775808E18
        return if (fitsLong && number == floor(number)) number.toLong() else number
    }

    /**
     * The value a reader gets: HashMap for a map, ArrayList for a map whose keys are the indexes
     * of a list (all keys 0, 1, 2, ... with at most half of them missing; gaps are null), and the
     * node itself otherwise. Always a fresh copy.
     */
    fun toValue(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val indexes = node.keys.map { arrayIndex(it as String) }
        if (indexes.all { it != null }) {
            val last = indexes.maxOf { it!! }
            if (last < 2 * node.size) {
                val list = ArrayList<Any?>(last + 1)
                for (i in 0..last) list.add(toValue(node[i.toString()]))
                return list
            }
        }
        val map = HashMap<String, Any?>()
        for ((key, child) in node) map[key as String] = toValue(child)
        return map
    }

    fun child(node: Any?, path: List<String>): Any? {
        var current = node
        for (key in path) current = (current as? Map<*, *>)?.get(key) ?: return null
        return current
    }

    /** A new root with [value] at [path]; null removes, and maps left empty disappear. */
    fun setAt(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val key = path[0]
        val oldChild = (node as? Map<*, *>)?.get(key)
        val newChild = setAt(oldChild, path.subList(1, path.size), value)
        val map = TreeMap<String, Any>(KEY_ORDER)
        if (node is Map<*, *>) for ((k, v) in node) map[k as String] = v as Any
        if (newChild == null) map.remove(key) else map[key] = newChild
        return if (map.isEmpty()) null else map
    }

    /** Keys that are 32-bit integers come first, in number order; then all others as strings. */
    val KEY_ORDER: Comparator<String> = Comparator { a, b ->
        val intA = intKey(a)
        val intB = intKey(b)
        when {
            intA != null && intB != null -> intA.compareTo(intB)
            intA != null -> -1
            intB != null -> 1
            else -> a.compareTo(b)
        }
    }

    /** (key, node) pairs ordered by node: null, false, true, numbers, strings, maps; equal ones by key. */
    val VALUE_ORDER: Comparator<Pair<String, Any?>> = Comparator { a, b ->
        val byValue = compareNodes(a.second, b.second)
        if (byValue != 0) byValue else KEY_ORDER.compare(a.first, b.first)
    }

    private fun compareNodes(a: Any?, b: Any?): Int {
        val rankA = rank(a)
        val rankB = rank(b)
        if (rankA != rankB) return rankA.compareTo(rankB)
        return when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }

    private fun rank(node: Any?): Int = when (node) {
        null -> 0
        false -> 1
        true -> 2
        is Number -> 3
        is String -> 4
        else -> 5
    }

    private val INT_KEY = Regex("-?(0|[1-9][0-9]*)")

    private fun intKey(key: String): Int? = if (INT_KEY.matches(key)) key.toIntOrNull() else null

    private fun arrayIndex(key: String): Int? = intKey(key)?.takeIf { it >= 0 }
}
