// Stand-in for Cloud Storage for Firebase's StorageReference: one blob path on this machine
// (<backend dir>/storage/<path>), to upload to, download, list and delete.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.BackendFolder
import java.io.File
import java.io.FileNotFoundException

/** Each call does its work at once; its task is complete when it is returned. */
class StorageReference internal constructor(private val segments: List<String>) {

    /** The last part of the path. */
    val name: String get() = segments.lastOrNull() ?: ""

    val path: String get() = "/" + segments.joinToString("/")

    private val file: File get() = File(BackendFolder.file(FOLDER), segments.joinToString("/"))

    fun child(pathString: String): StorageReference = StorageReference(segments + parsePath(pathString))

    fun putBytes(bytes: ByteArray): UploadTask = UploadTask(task { store(bytes) })

    /** The content of a file: Uri. */
    fun putFile(uri: Uri): UploadTask = UploadTask(task { store(File(uri.path!!).readBytes()) })

    /** [bytes]: the stream's content, as its callers have it (getStreamOfMap). */
    fun putStream(bytes: ByteArray): UploadTask = putBytes(bytes)

    /** Fails when nothing is stored here, or when it is bigger than [maxDownloadSizeBytes]. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = task {
        val bytes = load()
        if (bytes.size > maxDownloadSizeBytes) throw IllegalStateException("$path is bigger than the maximum of $maxDownloadSizeBytes bytes")
        bytes
    }

    /** Writes the blob to [destinationFile]. */
    fun getFile(destinationFile: File): FileDownloadTask = FileDownloadTask(task {
        destinationFile.writeBytes(load())
        FileDownloadTask.TaskSnapshot()
    })

    val metadata: Task<StorageMetadata> get() = task { StorageMetadata(load().size.toLong()) }

    fun delete(): Task<Void> = task {
        if (!file.isFile) throw notFound()
        file.delete()
        null
    }

    /** The blobs directly under this path. */
    fun listAll(): Task<ListResult> = task {
        ListResult(file.listFiles { f -> f.isFile }.orEmpty().map { it.name }.sorted().map { child(it) })
    }

    private fun store(bytes: ByteArray): UploadTask.TaskSnapshot {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return UploadTask.TaskSnapshot()
    }

    private fun load(): ByteArray = if (file.isFile) file.readBytes() else throw notFound()

    private fun notFound() = FileNotFoundException("Object does not exist at location $path")

    private fun <T> task(work: () -> T?): Task<T> = try {
        Tasks.forResult(work())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    internal companion object {
        const val FOLDER = "storage"

        fun parsePath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}
