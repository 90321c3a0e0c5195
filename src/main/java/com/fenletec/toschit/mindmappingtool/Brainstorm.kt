/*
 * Serializable brainstorm state: required name, BrainstormFiled items, step counter, list of free
 * ids and an autoSave flag.
 */
package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

data class Brainstorm(
    var step: Int = 0,
    var items: MutableList<BrainstormFiled> = mutableListOf(),
    var name: String,
    var freeIds: MutableList<Int> = mutableListOf(),
    var autoSave: Boolean = true
): Serializable
