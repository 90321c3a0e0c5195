/*
 * An immutable record with a key, file name, time and whether the data is encrypted.
 */
package com.fenletec.toschit.mindmappingtool

data class TempDownloadInfo(val key: String, val fileName: String, val time: Long, val encrypted: Boolean)
