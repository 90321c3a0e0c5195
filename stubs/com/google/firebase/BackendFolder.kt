// Shared by the local Firebase stand-ins: the one folder on this machine where they keep their data.
package com.google.firebase

import java.io.File

/**
 * The folder is set by the Java system property [PROPERTY] and defaults to [DEFAULT], relative to
 * the working directory. It is looked up on every use, so a run can point it elsewhere before
 * the first use. It may not exist yet: writers create it.
 */
object BackendFolder {
    const val PROPERTY = "mindmaps.backend.dir"
    const val DEFAULT = "target/backend"

    val dir: File
        get() {
            val configured = System.getProperty(PROPERTY)
            val path = if (configured.isNullOrBlank()) DEFAULT else configured
            return File(path).absoluteFile
        }

    /** A file inside the folder, e.g. file("database.json"). */
    fun file(name: String): File = File(dir, name)
}
