// Stand-in for Cloud Firestore's CollectionReference: one collection kept on this machine.
package com.google.firebase.firestore

class CollectionReference internal constructor(firestore: FirebaseFirestore, segments: List<String>) :
    Query(firestore, segments) {

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, segments + LocalDocuments.parsePath(documentPath))
}
