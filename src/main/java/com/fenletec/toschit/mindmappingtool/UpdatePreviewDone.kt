/*
 * Extension shortcut that forwards to updatePreviewImageComplete, passing this activity as the
 * second argument.
 */
package com.fenletec.toschit.mindmappingtool

fun MainActivity.updatePreviewDone(callFinish: Boolean, doAfter: () -> Unit) = updatePreviewImageComplete(callFinish, this, doAfter)
