// Stand-in for Cloud Firestore's Query: the documents of one collection on this machine that pass
// the filters the app uses (whereEqualTo, whereArrayContains, limit), in document id order; read once
// or watched (addSnapshotListener).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val segments: List<String>,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val limit: Long? = null
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = LocalDocuments.plain(value)
        return Query(firestore, segments, filters + { fields -> fields[field] == wanted }, limit)
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = LocalDocuments.plain(value)
        return Query(firestore, segments, filters + { fields -> (fields[field] as? List<*>)?.contains(wanted) == true }, limit)
    }

    fun limit(limit: Long): Query = Query(firestore, segments, filters, limit)

    fun get(): Task<QuerySnapshot> = try {
        Tasks.forResult(snapshot())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Called on the main thread with the documents now, and after every write into the collection. */
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        LocalDocuments.listen(this, listener)

    internal fun snapshot(): QuerySnapshot {
        var documents = LocalDocuments.collection(LocalDocuments.pathString(segments))
            .filter { (_, fields) -> filters.all { it(fields) } }
            .map { (path, fields) -> DocumentSnapshot(DocumentReference(firestore, LocalDocuments.parsePath(path)), fields) }
        limit?.let { documents = documents.take(it.toInt()) }
        return QuerySnapshot(documents)
    }
}
