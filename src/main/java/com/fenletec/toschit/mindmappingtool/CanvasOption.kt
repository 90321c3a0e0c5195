/*
 * Immutable value holding start and end coordinates (y listed before x), thickness, color and line
 * type, plus optional text, content and arrow settings.
 */
package com.fenletec.toschit.mindmappingtool

/**
 * Optional settings default to zero, false or empty, except lineArrow, which defaults to 1;
 * lineTextSize has no default, so every caller must pass it.
 */
data class CanvasOption(
    val startY: Float,
    val startX: Float,
    val endY: Float,
    val endX: Float,
    val thickness: Float,
    val colorInt: Int,
    val lineType: Int,
    val aboveLine: Boolean = false,
    val lineText: String = "",
    val textColor: Int = 0,
    val backgroundColorInt: Int = 0,
    val textWidth: Int = 0,
    val isContent: Boolean = false,
    val contentText: String = "",
    val textSize: Float = 0F,
    val isMoveID: Boolean = false,
    val textType: Int = 0,
    val textOffset: Float = 0F,
    val lineTextColor: Int = 0,
    val lineTextSize: Float,
    val lineArrow: Long = 1
)
