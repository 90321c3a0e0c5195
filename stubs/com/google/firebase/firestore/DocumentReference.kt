// Stand-in for Cloud Firestore's DocumentReference: one document kept on this machine, to read,
// write, watch, and reach its sub-collections from.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, segments: List<String>) {

    /** E.g. "TeamMaps/<id>/Users/<uid>". */
    val path: String = LocalDocuments.pathString(segments)

    val id: String = segments.lastOrNull() ?: ""

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, LocalDocuments.parsePath(path) + LocalDocuments.parsePath(collectionPath))

    fun get(): Task<DocumentSnapshot> = task { DocumentSnapshot(this, LocalDocuments.document(path)) }

    /** Replaces the whole document by [data]: a map, or an object stored as the map of its fields. */
    fun set(data: Any): Task<Void> = task {
        @Suppress("UNCHECKED_CAST")
        val fields = LocalDocuments.plain(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("A document must be a map or an object, not ${data.javaClass.name}")
        LocalDocuments.write(path) { fields }
        null
    }

    /** Fails, changing nothing, when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> = task {
        LocalDocuments.write(path) { fields ->
            fields ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
            LinkedHashMap(fields).apply { put(field, LocalDocuments.plain(value)) }
        }
        null
    }

    fun delete(): Task<Void> = task {
        LocalDocuments.write(path) { null }
        null
    }

    /** Called on the main thread with the document now, and after every change to it. */
    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        LocalDocuments.listen(this, listener)

    private fun <T> task(work: () -> T?): Task<T> = try {
        Tasks.forResult(work())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
