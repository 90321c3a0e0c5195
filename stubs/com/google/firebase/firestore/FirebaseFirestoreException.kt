// Stand-in for Cloud Firestore's FirebaseFirestoreException: the failure of a read or write.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
