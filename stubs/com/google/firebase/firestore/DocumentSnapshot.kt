// Stand-in for Cloud Firestore's DocumentSnapshot: the fields of one document at one moment.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** HashMap for map fields, ArrayList for arrays, Long for whole numbers, Double for others; null when the document does not exist. */
    val data: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    operator fun get(field: String): Any? = data?.get(field)

    fun contains(field: String): Boolean = data?.containsKey(field) == true

    /** Two snapshots are equal when they show the same document with the same fields. */
    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.reference.path == reference.path && other.data == data

    override fun hashCode(): Int = reference.path.hashCode() * 31 + (data?.hashCode() ?: 0)
}
