// Stand-in for Cloud Storage for Firebase's StorageMetadata: what is known of a stored blob.
package com.google.firebase.storage

class StorageMetadata internal constructor(val sizeBytes: Long)
