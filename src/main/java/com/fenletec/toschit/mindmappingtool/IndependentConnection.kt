/*
 * Stores a connection's style, text and linked field numbers as a mutable, Java-serializable data
 * class.
 */
package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

/**
 * Equality covers all eleven properties; id defaults to -1, and additional starts out holding a
 * single Long 0.
 */
data class IndependentConnection (
    var lineColor: Int? = null,
    var text: String = "",
    var connectedFields : MutableList<Int> = mutableListOf(),
    var lineType: Int? = null,
    var textColor: Int? = null,
    var lineThickness: Float? = null,
    var sides: MutableList<Int> = mutableListOf(),
    var id: Int = -1,
    var aboveLine: Boolean? = true,
    var textSizeFactor: Float? = null,
    var additional: MutableList<Any> = mutableListOf(0L)
): Serializable
