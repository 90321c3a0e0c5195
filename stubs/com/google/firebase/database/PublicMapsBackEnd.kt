// Part of the stand-in for Firebase Realtime Database: the back end's part of public maps, which no
// client does. When the owner's entry Users/<uid>/PublicMaps/<key> is removed (unsharing), the map
// is no longer public: the publicMaps/<key>@<uid> document goes, and so do the map's file
// (Users/<uid>/public/<key>) and its preview (Users/<uid>/public/preview/<key>) in Storage.
package com.google.firebase.database

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

internal object PublicMapsBackEnd {
    /** Called by LocalTree after each write at [path]. */
    fun afterWrite(path: List<String>, node: Any?) {
        if (path.size != 4 || path[0] != "Users" || path[2] != "PublicMaps" || node != null) return
        val (_, uid, _, key) = path
        // Unlike a server function, these three deletes start inside the database write, and their
        // returned results are not read.
        FirebaseFirestore.getInstance().document("publicMaps/$key@$uid").delete()
        FirebaseStorage.getInstance().getReference("Users/$uid/public/$key").delete()
        FirebaseStorage.getInstance().getReference("Users/$uid/public/preview/$key").delete()
    }
}
