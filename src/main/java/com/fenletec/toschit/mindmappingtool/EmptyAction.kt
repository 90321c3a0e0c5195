/*
 * A do-nothing action for places that need a callback.
 */
package com.fenletec.toschit.mindmappingtool

object EmptyAction: () -> Unit {
    override fun invoke() {}
}
