// Stand-in for Firebase Realtime Database's DatabaseReference: one path in the local tree kept on
// this machine, to read, listen to and write.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

/**
 * Unlike Firebase, setValue refuses plain objects instead of storing their getters, and its task
 * is already finished when it is returned.
 */
class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, QuerySpec()) {

    /** The last key of the path; null for the root. */
    val key: String? get() = path.lastOrNull()

    /** [pathString] may hold several keys, e.g. "a/b". */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + TreeNodes.parsePath(pathString))

    /** A child under a new key, unique and sorting after every key pushed before it. */
    fun push(): DatabaseReference = DatabaseReference(database, path + PushIds.next())

    /**
     * Stores maps, lists, strings, numbers and booleans; null removes. Whole numbers are read
     * back as Long. Any other type throws DatabaseException, as does an invalid key.
     */
    fun setValue(value: Any?): Task<Void> =
        database.tree.write(path, TreeNodes.fromValue(value, TreeNodes.pathString(path)))

    fun removeValue(): Task<Void> = setValue(null)
}
