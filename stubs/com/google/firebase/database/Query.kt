// Stand-in for Firebase Realtime Database's Query: a read of the local tree at one path, with the
// ordering and filters the app uses (orderByValue, equalTo, limitToFirst).
package com.google.firebase.database

/**
 * Firebase's Query also has orderByChild, orderByKey, limitToLast, startAt, endAt, and equalTo for
 * numbers and booleans; only the methods below are here.
 */
open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    internal val spec: QuerySpec
) {
    fun orderByValue(): Query = Query(database, path, spec.copy(orderBy = QuerySpec.OrderBy.VALUE))

    /** Keeps the children equal to [value] in the current order (by value after orderByValue). */
    fun equalTo(value: String?): Query = Query(database, path, spec.copy(hasEqualTo = true, equalTo = value))

    fun limitToFirst(limit: Int): Query {
        if (limit <= 0) throw IllegalArgumentException("Limit must be a positive integer")
        return Query(database, path, spec.copy(limitToFirst = limit))
    }

    /** Called with the current value on the main thread, then after every change; returns [listener]. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.tree.listen(this, listener)
        return listener
    }

    /** Called once with the current value, on the main thread. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.tree.readOnce(this, listener)
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.tree.stopListening(this, listener)
    }

    internal fun reference(): DatabaseReference = DatabaseReference(database, path)
}

/** What a query keeps of the node at its path. The default one keeps the node as it is. */
internal data class QuerySpec(
    val orderBy: OrderBy = OrderBy.KEY,
    val hasEqualTo: Boolean = false,
    val equalTo: Any? = null,
    val limitToFirst: Int? = null
) {
    enum class OrderBy { KEY, VALUE }

    val isDefault: Boolean get() = this == QuerySpec()

    /** The matching children, in query order, as a LinkedHashMap; null when none match. */
    fun apply(node: Any?): Any? {
        if (isDefault) return node
        if (node !is Map<*, *>) return if (hasEqualTo || limitToFirst != null) null else node
        var children = node.entries.map { Pair(it.key as String, it.value) }
        children = when (orderBy) {
            OrderBy.KEY -> children.sortedWith { a, b -> TreeNodes.KEY_ORDER.compare(a.first, b.first) }
            OrderBy.VALUE -> children.sortedWith(TreeNodes.VALUE_ORDER)
        }
        if (hasEqualTo) {
            children = children.filter { (key, value) ->
                when (orderBy) {
                    // With no orderBy call, Firebase orders and filters by priority, which this
                    // tree lacks; here the key is used instead, so equalTo("a") keeps only child
                    // a.
                    OrderBy.KEY -> key == equalTo
                    OrderBy.VALUE -> value == equalTo
                }
            }
        }
        limitToFirst?.let { children = children.take(it) }
        if (children.isEmpty()) return null
        val result = LinkedHashMap<String, Any?>()
        for ((key, value) in children) result[key] = value
        return result
    }
}
