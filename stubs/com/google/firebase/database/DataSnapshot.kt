// Stand-in for Firebase Realtime Database's DataSnapshot: the value at one path of the local tree
// at one moment.
package com.google.firebase.database

/**
 * This lacks Firebase's getValue(Class), hasChild and getPriority, so values come back only as the
 * plain types listed below.
 */
class DataSnapshot internal constructor(
    val ref: DatabaseReference,
    private val node: Any?
) {
    val key: String? get() = ref.key

    /** String, Long, Double, Boolean, HashMap, ArrayList, or null when nothing is there. */
    val value: Any? get() = TreeNodes.toValue(node)

    /** In key order, or in the query's order for a query's snapshot. */
    val children: Iterable<DataSnapshot>
        get() {
            val map = node as? Map<*, *> ?: return emptyList()
            return map.entries.map { DataSnapshot(ref.child(it.key as String), it.value) }
        }

    val childrenCount: Long get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists(): Boolean = node != null

    /** [path] may hold several keys, e.g. "a/b". */
    fun child(path: String): DataSnapshot =
        DataSnapshot(ref.child(path), TreeNodes.child(node, TreeNodes.parsePath(path)))
}
