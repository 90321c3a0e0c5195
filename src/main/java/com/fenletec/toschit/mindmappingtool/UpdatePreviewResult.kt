/*
 * A suspending function that takes a result string; its body does no work.
 */
package com.fenletec.toschit.mindmappingtool

suspend fun updatePreviewResult(result: String) {
}
