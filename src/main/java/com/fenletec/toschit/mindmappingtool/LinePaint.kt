/*
 * A paint whose stroke width is fixed when it is built.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Paint

class LinePaint(private val lineThickness: Float) : Paint() {

    init {
        this.strokeWidth = lineThickness
    }
}
