/*
 * Records one id remapping as a mutable pair of old and new id.
 */
package com.fenletec.toschit.mindmappingtool

data class IdChange (
    var old: Int,
    var new: Int,
)
