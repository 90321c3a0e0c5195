// Part of the stand-in for Firebase Realtime Database: the one tree of values on this machine,
// kept in <backend dir>/database.json, and the listeners that watch it.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.BackendJson
import java.io.File

/**
 * Reads the file once when made (so once per process); every write replaces the file before it
 * counts. Callers may come from any thread; listeners are always called on the main thread.
 */
internal class LocalTree(private val file: File) {
    private val lock = Any()
    private var root: Any? = load()
    private val registrations = mutableListOf<Registration>()
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    private class Registration(val query: Query, val listener: ValueEventListener) {
        /** Set to false on removal, so events already posted for it are dropped. */
        @Volatile
        var active = true

        /** The node last sent to the listener; a write that leaves it equal sends nothing. */
        var last: Any? = null
    }

    /** A fresh back end is a running service: its server status switches no area off. */
    private fun load(): Any? = try {
        TreeNodes.fromValue(if (file.isFile) BackendJson.read(file) else mapOf("ServerStatus" to mapOf("Where" to "", "Reason" to "")), "/")
    } catch (e: Exception) {
        throw IllegalStateException("Cannot read the local database file $file: ${e.message}", e)
    }

    /** Puts [node] (already made by TreeNodes.fromValue) at [path]; null removes. */
    fun write(path: List<String>, node: Any?): Task<Void> {
        // Firebase tells local listeners before the server confirms a write; here listeners hear
        // of a write only after the file is saved, and a failed save sends them nothing.
        synchronized(lock) {
            val newRoot = TreeNodes.setAt(root, path, node)
            if (newRoot == root) return Tasks.forResult<Void>(null)
            try {
                BackendJson.write(file, newRoot)
            } catch (e: Exception) {
                return Tasks.forException(DatabaseException("Could not save $file: ${e.message}", e))
            }
            root = newRoot
            for (registration in registrations) {
                val now = view(registration.query)
                if (now != registration.last) {
                    registration.last = now
                    post(registration, now)
                }
            }
            // A server function would run apart from this call; these run at once, in the writer's
            // thread and under the lock, which is reentrant, so their own writes nest inside this
            // one.
            TeamBackEnd.afterWrite(this, path, node)
            PublicMapsBackEnd.afterWrite(path, node)
            return Tasks.forResult<Void>(null)
        }
    }

    /** Sends the current value now and again after every change of what [query] sees. */
    fun listen(query: Query, listener: ValueEventListener) {
        synchronized(lock) {
            val registration = Registration(query, listener)
            registration.last = view(query)
            registrations.add(registration)
            post(registration, registration.last)
        }
    }

    fun read(path: List<String>): Any? = synchronized(lock) { TreeNodes.child(root, path) }

    fun readOnce(query: Query, listener: ValueEventListener) {
        val node = synchronized(lock) { view(query) }
        mainThread.post { listener.onDataChange(DataSnapshot(query.reference(), node)) }
    }

    /**
     * Removes [listener] from [query]'s path. Called on a plain reference it removes the listener
     * from every query at that path; called on a query, only from that same query.
     */
    fun stopListening(query: Query, listener: ValueEventListener) {
        synchronized(lock) {
            val iterator = registrations.iterator()
            while (iterator.hasNext()) {
                val registration = iterator.next()
                val sameQuery = query.spec.isDefault || registration.query.spec == query.spec
                if (registration.listener === listener && registration.query.path == query.path && sameQuery) {
                    registration.active = false
                    iterator.remove()
                }
            }
        }
    }

    private fun view(query: Query): Any? = query.spec.apply(TreeNodes.child(root, query.path))

    private fun post(registration: Registration, node: Any?) {
        mainThread.post {
            if (registration.active) {
                registration.listener.onDataChange(DataSnapshot(registration.query.reference(), node))
            }
        }
    }
}
