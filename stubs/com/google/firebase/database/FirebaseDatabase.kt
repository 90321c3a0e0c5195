// Stand-in for Firebase Realtime Database: a small working tree of values kept on this machine,
// in <backend dir>/database.json (see com.google.firebase.BackendFolder).
package com.google.firebase.database

import com.google.firebase.BackendFolder
import java.io.File

/**
 * Unlike Firebase, nothing goes over a network: every reference reads and writes the one
 * LocalTree, and there is no setPersistenceEnabled or goOffline.
 */
class FirebaseDatabase private constructor(internal val tree: LocalTree) {

    fun getReference(): DatabaseReference = DatabaseReference(this, emptyList())

    /** "/Users/a", "Users/a" and "Users/a/" are the same path. */
    fun getReference(path: String): DatabaseReference = DatabaseReference(this, TreeNodes.parsePath(path))

    companion object {
        const val FILE_NAME = "database.json"

        private val instances = HashMap<File, FirebaseDatabase>()

        /** One instance per backend folder, so a run that changes the folder gets a fresh tree. */
        @JvmStatic
        fun getInstance(): FirebaseDatabase {
            val file = BackendFolder.file(FILE_NAME)
            return synchronized(instances) {
                instances.getOrPut(file) { FirebaseDatabase(LocalTree(file)) }
            }
        }
    }
}
