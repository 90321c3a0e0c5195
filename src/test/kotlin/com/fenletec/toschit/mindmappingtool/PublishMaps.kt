/*
 * Builds small mind maps in memory and publishes each one: a root field gets the given items as
 * right children, and the map is Java-serialized with a one-colour PNG preview. The bytes, a
 * PublicMaps entry in the Realtime Database and a publicMaps document in Firestore are all written
 * under the uid of the signed-in account. publish returns the Firestore document id, which twoMaps
 * polls until the document carries a publicLink. The companion sets the shared currentMap and uses
 * the Firebase singletons, so publish runs inside the Robolectric environment the class
 * annotations set up.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Bitmap
import android.graphics.Color
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

/**
 * A publisher's part: public maps as the online menu leaves them when it publishes one (its map
 * file and preview in Storage, the publicMaps document, the owner's PublicMaps entry, the map
 * link). Run on its own, it publishes two maps into the back end folder (mindmaps.backend.dir) for
 * the start command and prints their links:
 *
 *     mvn -B -q test -Dtest=PublishMaps -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishMaps {
    @Test
    fun twoMaps() {
        for (id in listOf(
            publish("Solar System", listOf("Sun", "Planets", "Moons"), listOf("space", "astronomy"), "ada@example.org", "Ada"),
            publish("Bread Baking", listOf("Flour", "Water", "Salt", "Yeast"), listOf("cooking", "bread"), "ada@example.org", "Ada")
        )) {
            // publish writes no publicLink key into the document itself, so this polls until the
            // field appears and only then reads it on the next line.
            AppTestSupport.waitFor { FirebaseFirestore.getInstance().document("publicMaps/$id").get().result.contains("publicLink") }
            println("$id: " + FirebaseFirestore.getInstance().document("publicMaps/$id").get().result["publicLink"])
        }
    }

    companion object {
        /** Publishes a map named [name] with [items] as its sub-items; gives the publicMaps document id. */
        fun publish(name: String, items: List<String>, keywords: List<String>, email: String, owner: String, disabledByAdmin: Boolean = false): String {
            val auth = FirebaseAuth.getInstance()
            // Signing in with a Google credential built from email and owner only yields the uid.
            // That uid keys every Storage, Database and Firestore path below, and the session ends
            // before any write.
            val uid = auth.signInWithCredential(GoogleAuthProvider.getCredential(AppTestSupport.idToken(email, owner), null)).result.user.uid
            auth.signOut()

            val fields = createNewEmptyMap(name)
            for (item in items) {
                // Each item's first constructor argument is the list size before the add, so items
                // get increasing values in order. The new field's id is then linked under
                // fields[0] as a right child.
                fields.add(FieldData(fields.size, 0, 1, item, false))
                fields[0].rightChildIds.add(fields.last().id)
            }
            val preview = ByteArrayOutputStream().also {
                // A 32x32 bitmap filled with one colour, compressed losslessly; the same bytes go
                // into the map and to Storage as the preview.
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(255, 193, 7)) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            val map = MindMap(name, fields, name).apply { additional[MAIndex.PreviewImage.index] = preview }
            // The map file is the Java-serialized MindMap, preview included, because the preview
            // was put into additional on the line before.
            val mapFile = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(map) } }.toByteArray()

            // Realtime Database keys may not contain '/' or '.', and '/' would also split the
            // Storage path, so both are escaped: 'Bread/Baking' becomes 'Bread<<\slash\>>Baking'.
            val key = name.replace("/", "<<\\slash\\>>").replace(".", "<<\\point\\>>")
            // For 'Solar System' and uid u1 the id is 'Solar System@u1'. It serves as the
            // Firestore document id, is passed to shareMapByLink and is returned by publish.
            val accessId = "$key@$uid"
            val time = System.currentTimeMillis()
            val storage = FirebaseStorage.getInstance()
            storage.getReference("Users/$uid/public/$key").putBytes(mapFile)
            FirebaseDatabase.getInstance().getReference("/Users/$uid/PublicMaps/$key")
                .setValue(mapOf("time" to time, "file" to name.replace('/', '.'), "name" to name))
            // fieldCount is three less than fields.size, so 7 fields give 4. mapName is
            // lower-cased while mapNameNormal keeps the case, and fileName uses '.' where the name
            // has '/'.
            val document = hashMapOf(
                "keywords" to keywords, "preview" to true, "lastChangeTime" to time, "fieldCount" to fields.size - 3,
                "mapName" to name.lowercase(), "mapNameNormal" to name, "fileName" to name.replace('/', '.'), "ownerName" to owner
            )
            // The flag is written only when set; otherwise the document has no disabledByAdmin key
            // at all.
            if (disabledByAdmin) document["disabledByAdmin"] = true
            FirebaseFirestore.getInstance().document("publicMaps/$accessId").set(document)
            // currentMap is assigned before shareMapByLink, whose arguments carry no map object.
            currentMap = map
            shareMapByLink(RuntimeEnvironment.getApplication(), accessId, null, owner, true, showToasts = false)
            // The preview is uploaded last, under the same escaped key in a preview folder beside
            // the map file.
            storage.getReference("Users/$uid/public/preview/$key").putBytes(preview)
            return accessId
        }
    }
}
