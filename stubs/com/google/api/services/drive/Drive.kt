// Stand-in for the Google Drive API v3 client (google-api-services-drive), for the app data files
// the app keeps its keys in: kept on this machine, per Google account, in <backend dir>/drive.json
// (see com.google.firebase.BackendFolder). The served HTTP transport, JSON factory and account
// credential are taken as the real client takes them; the account is read from the credential.
package com.google.api.services.drive

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.google.firebase.BackendFolder
import com.google.firebase.BackendJson
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

class Drive private constructor(private val accountName: String?) {

    /**
     * The transport and JSON factory are ignored in this stub, where the real builder uses them to
     * send requests.
     */
    class Builder(transport: HttpTransport, jsonFactory: JsonFactory, httpRequestInitializer: HttpRequestInitializer?) {
        private val accountName = (httpRequestInitializer as? GoogleAccountCredential)?.selectedAccountName

        /**
         * The name is dropped here; the real builder sets it in the user agent of each request.
         */
        fun setApplicationName(applicationName: String): Builder = this

        fun build(): Drive = Drive(accountName)
    }

    fun files(): Files = Files()

    /** Each request does its work when executed; like the real one it fails with an IOException. */
    inner class Files internal constructor() {
        fun create(content: File): Create = Create(content)

        fun get(fileId: String): Get = Get(fileId)

        fun list(): List = List()

        fun delete(fileId: String): Delete = Delete(fileId)

        inner class Create internal constructor(private val content: File) {
            fun execute(): File = change { files ->
                val id = UUID.randomUUID().toString().replace("-", "")
                files[id] = linkedMapOf("name" to content.name, "mimeType" to content.mimeType, "parents" to content.parents)
                toFile(id, files[id]!!)
            }
        }

        inner class Get internal constructor(private val fileId: String) {
            /**
             * An unknown id throws FileNotFoundException in this stub, where the real client
             * throws GoogleJsonResponseException with status 404.
             */
            fun execute(): File = toFile(fileId, filesOfAccount()[fileId] ?: throw FileNotFoundException("File not found: $fileId"))
        }

        inner class List internal constructor() {
            private var spaces = "drive"

            /** Only "appDataFolder" holds files here. */
            fun setSpaces(spaces: String): List = also { this.spaces = spaces }

            fun execute(): FileList = FileList().also { list ->
                list.files = if ("appDataFolder" in spaces.split(',')) filesOfAccount().map { (id, fields) -> toFile(id, fields) } else emptyList()
            }
        }

        inner class Delete internal constructor(private val fileId: String) {
            fun execute() {
                change { files -> files.remove(fileId) ?: throw FileNotFoundException("File not found: $fileId") }
            }
        }
    }

    private fun account(): String = accountName ?: throw IOException("401 Unauthorized: no Google account selected")

    @Suppress("UNCHECKED_CAST")
    private fun all(): LinkedHashMap<String, LinkedHashMap<String, Map<String, Any?>>> =
        (BackendJson.read(BackendFolder.file(FILE_NAME)) as LinkedHashMap<String, LinkedHashMap<String, Map<String, Any?>>>?) ?: LinkedHashMap()

    private fun filesOfAccount(): Map<String, Map<String, Any?>> = all()[account()] ?: emptyMap()

    private fun <T> change(work: (MutableMap<String, Map<String, Any?>>) -> T): T = synchronized(Drive::class.java) {
        val all = all()
        val result = work(all.getOrPut(account()) { LinkedHashMap() })
        BackendJson.write(BackendFolder.file(FILE_NAME), all)
        result
    }

    @Suppress("UNCHECKED_CAST")
    private fun toFile(id: String, fields: Map<String, Any?>): File = File().also {
        it.id = id
        it.name = fields["name"] as String? ?: ""
        it.mimeType = fields["mimeType"] as String?
        it.parents = fields["parents"] as kotlin.collections.List<String>?
    }

    private companion object {
        const val FILE_NAME = "drive.json"
    }
}
