/*
 * Serializable bundle of shared line and text styling defaults for a list of IndependentConnection
 * values, plus an untyped extra list.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Color
import java.io.Serializable

data class AllIC(
    var lineColor: Int = Color.BLUE,
    var lineType: Int = 1,
    var textColor: Int = Color.BLACK,
    var lineThickness: Float = 10f,
    var aboveLine: Boolean = true,
    var textSizeFactor: Float = 1f,
    var iCList: MutableList<IndependentConnection> = mutableListOf(),
    var additional: MutableList<Any> = mutableListOf()
): Serializable
