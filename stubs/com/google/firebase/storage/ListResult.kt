// Stand-in for Cloud Storage for Firebase's ListResult: the blobs listAll found.
package com.google.firebase.storage

class ListResult internal constructor(val items: List<StorageReference>)
