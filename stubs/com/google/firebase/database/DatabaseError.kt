// Stand-in for Firebase Realtime Database's DatabaseError: the error a listener's onCancelled
// gets (never sent by the local tree, which has no access rules).
package com.google.firebase.database

/**
 * This is built directly here, while Firebase's DatabaseError is made through fromCode or
 * fromException.
 */
class DatabaseError(val code: Int, val message: String, val details: String = "") {
    fun toException(): DatabaseException = DatabaseException("Firebase Database error: $message")
}
