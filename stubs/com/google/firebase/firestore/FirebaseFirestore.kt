// Stand-in for Cloud Firestore: collections and documents kept on this machine, in
// <backend dir>/firestore.json (see com.google.firebase.BackendFolder).
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {

    /** "publicMaps", "/TeamMaps/<id>/Users" and "TeamMaps/<id>/Users/" are paths alike. */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, LocalDocuments.parsePath(collectionPath))

    fun document(documentPath: String): DocumentReference = DocumentReference(this, LocalDocuments.parsePath(documentPath))

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
