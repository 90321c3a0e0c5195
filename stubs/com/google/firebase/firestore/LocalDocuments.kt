// Part of the stand-in for Cloud Firestore: the documents on this machine, in
// <backend dir>/firestore.json as {"<collection>/<document>[/<collection>/<document>...]": {fields}},
// and the listeners that watch them.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.BackendFolder
import com.google.firebase.BackendJson
import com.google.firebase.database.TeamBackEnd
import java.io.File

/**
 * Every read takes the file as it is now, so other runs and processes see each write. Field values
 * are kept as JSON gives them back: maps, lists, String, Long (whole numbers), Double, Boolean;
 * any other object is stored as the map of its fields.
 */
internal object LocalDocuments {
    const val FILE_NAME = "firestore.json"

    private class Registration(val file: File, val path: String, val reference: DocumentReference,
                               val listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) {
        @Volatile
        var active = true
        var last: Map<String, Any?>? = null
    }

    private val registrations = mutableListOf<Registration>()

    /** Listeners on a collection: they get the query's documents after every write into it. */
    private class QueryRegistration(val file: File, val query: Query, val listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) {
        @Volatile
        var active = true
    }

    private val queryRegistrations = mutableListOf<QueryRegistration>()
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    fun parsePath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun pathString(path: List<String>): String = path.joinToString("/")

    /** Maps, lists and plain values as they are read back; objects become the map of their fields. */
    fun plain(value: Any?): Any? = BackendJson.parse(BackendJson.toJson(value))

    @Synchronized
    fun read(): LinkedHashMap<String, Map<String, Any?>> {
        val file = BackendFolder.file(FILE_NAME)
        val content = BackendJson.read(file) ?: return LinkedHashMap()
        if (content !is Map<*, *>) throw IllegalStateException("$file must hold a JSON object")
        val documents = LinkedHashMap<String, Map<String, Any?>>()
        @Suppress("UNCHECKED_CAST")
        for ((path, fields) in content) documents[path as String] = fields as Map<String, Any?>
        return documents
    }

    fun document(path: String): Map<String, Any?>? = read()[path]

    /** The documents directly in the collection at [path], by document id. */
    fun collection(path: String): List<Pair<String, Map<String, Any?>>> =
        read().filterKeys { it.startsWith("$path/") && '/' !in it.substring(path.length + 1) }
            .toSortedMap().map { Pair(it.key, it.value) }

    /** Replaces the document at [path] by what [change] makes of it (null deletes it). */
    @Synchronized
    fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val documents = read()
        val fields = change(documents[path])
        if (fields == null) documents.remove(path) else documents[path] = fields
        val file = BackendFolder.file(FILE_NAME)
        BackendJson.write(file, documents)
        TeamBackEnd.afterDocumentWrite(path, fields)
        for (registration in registrations) {
            if (registration.file == file && registration.path == path && registration.last != fields) {
                registration.last = fields
                post(registration, fields)
            }
        }
        for (registration in queryRegistrations) {
            if (registration.file == file && path.substringBeforeLast('/') == pathString(registration.query.segments)) post(registration)
        }
    }

    /** Sends the query's documents now and again after every write into its collection in this process. */
    @Synchronized
    fun listen(query: Query, listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val registration = QueryRegistration(BackendFolder.file(FILE_NAME), query, listener)
        queryRegistrations.add(registration)
        post(registration)
        return object : ListenerRegistration {
            override fun remove() {
                synchronized(this@LocalDocuments) {
                    registration.active = false
                    queryRegistrations.remove(registration)
                }
            }
        }
    }

    private fun post(registration: QueryRegistration) {
        mainThread.post {
            if (registration.active) registration.listener(registration.query.snapshot(), null)
        }
    }

    /** Sends the document now and again after every change made in this process. */
    @Synchronized
    fun listen(reference: DocumentReference, listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val registration = Registration(BackendFolder.file(FILE_NAME), reference.path, reference, listener)
        registration.last = document(reference.path)
        registrations.add(registration)
        post(registration, registration.last)
        return object : ListenerRegistration {
            override fun remove() {
                synchronized(this@LocalDocuments) {
                    registration.active = false
                    registrations.remove(registration)
                }
            }
        }
    }

    private fun post(registration: Registration, fields: Map<String, Any?>?) {
        mainThread.post {
            if (registration.active) registration.listener(DocumentSnapshot(registration.reference, fields), null)
        }
    }
}
