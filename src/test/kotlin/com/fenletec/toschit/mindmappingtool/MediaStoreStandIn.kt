/*
 * Serves the "media" authority in tests. Insert turns an item's relative path and display name
 * into a file under the configured folder. It then returns a content URI numbered by a running
 * counter, and binds that URI's output stream to the file through the shadow content resolver.
 * Only insert does work: query and getType return null, and update and delete report 0 rows.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part: a plain stand-in for Android's media provider (authority "media"), which belongs
 * to the device and which Robolectric lacks. An inserted item is the file RELATIVE_PATH/DISPLAY_NAME
 * in the folder of the system property mindmaps.media.dir (default target/media); the item's output
 * stream writes that file. Register it with Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
 */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Counter behind the item ids. It is pre-incremented, so the first insert gets id 1 and each
     * later one the next number.
     */
    private var inserted = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(File(folder, values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The parent folders are made before any stream is opened, since FileOutputStream cannot
        // create missing folders.
        file.parentFile!!.mkdirs()
        val item = ContentUris.withAppendedId(uri, ++inserted)
        // the content resolver's openOutputStream gives this stream for the item
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
        return item
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val PROPERTY = "mindmaps.media.dir"
        /**
         * Read on each access, so a test may set the property at any time before inserting. A
         * relative value resolves against the working folder.
         */
        val folder: File get() = File(System.getProperty(PROPERTY) ?: "target/media").absoluteFile
    }
}
