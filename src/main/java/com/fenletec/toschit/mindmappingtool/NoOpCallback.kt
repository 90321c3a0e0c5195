/*
 * A singleton callback that does nothing, for parameters that need a no-argument function.
 */
package com.fenletec.toschit.mindmappingtool

object NoOpCallback : (() -> Unit) {
    override fun invoke() {
    }
}
