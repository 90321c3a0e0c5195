// Stand-in for Firebase Realtime Database's DatabaseException: thrown for invalid keys and
// values, and the failure of a write the local tree could not save.
package com.google.firebase.database

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
