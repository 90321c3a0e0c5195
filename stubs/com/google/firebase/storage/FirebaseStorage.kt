// Stand-in for Cloud Storage for Firebase: byte blobs kept on this machine, one file each under
// <backend dir>/storage/<path> (see com.google.firebase.BackendFolder).
package com.google.firebase.storage

class FirebaseStorage private constructor() {

    /** "Users/a/public/b" and "/Users/a/public/b" are the same place. */
    fun getReference(location: String): StorageReference = StorageReference(StorageReference.parsePath(location))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
