/*
 * Draws a list of connection options onto a custom View: straight lines or S-shaped curves, each
 * shifted right by a fixed horizontal offset, with optional arrow heads, a label laid along the
 * connection and a content text sitting on a coloured bar. On every draw, onDraw walks the options
 * in list order, so later items paint over earlier ones, and hands each option's fields to
 * drawLine or drawCurve according to its lineType. drawLine recolours the shared paint field for
 * each straight line, while drawCurve builds its own paints per call.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2

/**
 * posLeftOffset is added to every x coordinate that gets drawn; with an offset of 100, a line
 * whose startX is 10 starts at x 110 on screen.
 */
class Canvass(context:Context, options:List<CanvasOption>, posLeftOffset: Float = 0f)
    : View(context) {
    private val optionsList = options
    private val posLeftOffset_ = posLeftOffset
    /**
     * Shared between onDraw and drawLine; drawLine changes its colour and stroke width for each
     * straight line, so its state carries over from one option to the next.
     */
    val paint:Paint = Paint()

    override fun onDraw(canvas:Canvas) {
        paint.setARGB(255, 150, 150, 150)
        paint.isAntiAlias = true
        canvas.density = 360

        var i = 0
        while (i<optionsList.count()) {
            val option = optionsList[i]
            // An option with a thickness of zero or less draws nothing at all, not even its texts.
            if (option.thickness > 0) {
                // 0 = straight line, 1 = curve
                when (option.lineType) {
                    // Any lineType other than 0 or 1 falls through this when and draws nothing for
                    // that option.
                    0   -> drawLine(option.startX, option.startY, option.endX, option.endY,
                        option.thickness, option.colorInt, canvas,
                        option.lineText,
                        option.textColor,
                        option.textWidth,
                        option.backgroundColorInt,
                        option.isContent,
                        option.contentText,
                        option.textSize,
                        option.isMoveID,
                        option.textType,
                        option.textOffset,
                        option.aboveLine,
                        option.lineTextSize,
                        option.lineArrow)

                    1  -> drawCurve(option.startX, option.startY, option.endX, option.endY,
                        option.thickness, option.colorInt, canvas,
                        option.lineText,
                        option.textColor,
                        option.textWidth,
                        option.backgroundColorInt,
                        option.isContent,
                        option.contentText,
                        option.textSize,
                        option.isMoveID,
                        option.textType,
                        option.textOffset,
                        option.aboveLine,
                        option.lineTextSize,
                        option.lineArrow)
                }
            }

            i++
        }
    }

    private fun drawLine(startX: Float, startY:Float, endX:Float, endY:Float, thickness: Float, colorInt:Int, canvass: Canvas, lineText: String, textColor: Int, textWidth: Int, backgroundColorInt: Int, isContent: Boolean, contentText: String, contentSize: Float, isSelected:Boolean, textType:Int, textOffset:Float, aboveLine: Boolean, lineTextSize: Float, lineArrow:Long) {
        val path = Path()

        // Only the RGB channels of colorInt are used, so straight lines are always fully opaque
        // whatever alpha the option's colour carries.
        paint.setARGB(255, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt))
        paint.strokeWidth = thickness
        path.reset()
        path.moveTo(startX+posLeftOffset_, startY)
        path.lineTo(endX+posLeftOffset_, endY)

        // Arrow head at the end point
        if (lineArrow % 3 == 0L) {
            // lineArrow is tested for divisibility: a multiple of 3 gives an end arrow and a
            // multiple of 5 gives a start arrow, so 15 and 0 both give two arrows and 1 gives
            // none. Each barb is 30 px long and turned PI/5.5 (about 32.7°) away from the line
            // direction. For a left-to-right horizontal line, angle_ is 0 and a barb ends near
            // (endX-25.2, endY+16.2).
            val angle_ = atan2((endY-startY).toDouble(), (endX-startX).toDouble()).toFloat()
            // The barbs use 70% of the stroke width, and the division afterwards restores the
            // width for the main line drawn below.
            paint.strokeWidth *= .7f
            val longestSide = 30
            val degree = PI / 5.5
            canvass.drawLine(endX + posLeftOffset_, endY, endX + posLeftOffset_ - Math.cos(angle_ - degree).toFloat() * longestSide, endY - Math.sin((angle_ - degree)).toFloat() * longestSide, paint)
            canvass.drawLine(endX + posLeftOffset_, endY, endX + posLeftOffset_ - Math.cos(angle_ + degree).toFloat() * longestSide, endY - Math.sin((angle_ + degree)).toFloat() * longestSide, paint)
            paint.strokeWidth /= .7f
        }

        // Arrow head at the start point
        if (lineArrow % 5 == 0L) {
            // The y difference is flipped and the sine is subtracted below, so the barbs point
            // back along the line from the start point. For a horizontal line, one barb ends near
            // (startX+25.2, startY+16.2).
            val angle_ = atan2((startY - endY).toDouble(), (endX - startX).toDouble()).toFloat()
            paint.strokeWidth *= .7f
            val longestSide = 30
            val degree = PI / 5.5
            canvass.drawLine(
                startX + posLeftOffset_, startY, startX + posLeftOffset_ + Math.cos(
                    angle_ - degree).toFloat() * longestSide, startY - Math.sin((angle_ - degree)).toFloat() * longestSide,
                paint
                            )
            canvass.drawLine(
                startX + posLeftOffset_, startY, startX + posLeftOffset_ + Math.cos(
                    angle_ + degree).toFloat() * longestSide, startY - Math.sin((angle_ + degree)).toFloat() * longestSide,
                paint
                            )
            paint.strokeWidth /= .7f
        }

        // The main line is drawn after the barbs, using the restored full thickness.
        canvass.drawLine(startX+posLeftOffset_, startY, endX+posLeftOffset_, endY, paint)

        if (lineText != "") {
            // The label path runs from the start point to the end point, so the text reads in that
            // direction and appears upside down when endX is less than startX.
            val path1 = Path()
            path1.reset()
            path1.moveTo(startX+posLeftOffset_, startY)
            path1.lineTo(endX+posLeftOffset_, endY)

            val pText = object : Paint() {
                init {
                    strokeWidth = thickness
                    // A label above the line uses the option's textColor; a label inside the
                    // stroke uses a colour derived from the line's paint colour by
                    // getContrastVersionForColor.
                    color = if (aboveLine) {textColor} else {
                        getContrastVersionForColor(paint.color)
                    }
                }
            }

            when (aboveLine) {
                // Above the line, the size comes from lineTextSize in dp; inside the line, the
                // text height equals the stroke thickness in pixels.
                true  -> pText.textSize = convertDpToPixel(lineTextSize, context)
                false -> pText.textSize = thickness
            }

            val textRect = Rect()
            val pathMeasure = PathMeasure(path1, false)

            pText.getTextBounds(lineText, 0, lineText.length, textRect)

            // This centres the label along the path. With a path length of 200 and a text width of
            // 60, x is 70. textRect.width()/2 is integer division.
            val x = (pathMeasure.length / 2 - textRect.width() / 2).toFloat()
            // The vertical offset is measured from the path, and a negative value moves the text
            // above it. With thickness 8 and text height 20, the above-line offset is -4-5 = -9.
            // The inline offset works out to thickness/3, for example 3 for thickness 9.
            val y = if (aboveLine) {
                (-thickness / 2) - (textRect.height().toFloat()/4)
            } else {
                (thickness / 2) - (thickness/6)
            }

            canvass.drawTextOnPath(lineText, path1, x, y, pText)
        }

        // The sign of textWidth chooses the side of the content bar: a positive value extends it
        // right of the end point by textWidth+1 px, and a negative value runs it from |textWidth|
        // px left of the start point. For example, with startX 200, textWidth -50 and thickness 9,
        // the bar runs from 150 to 204.
        if (isContent && textWidth != 0) {
            val path_ = Path()
            path_.reset()
            if (textWidth > 0) {
                // The bar starts half a thickness before the end point, so it overlaps the end of
                // the line.
                path_.moveTo(endX + posLeftOffset_ - thickness / 2, endY)
                path_.lineTo(endX + posLeftOffset_ + textWidth+1, endY)
            } else {
                path_.moveTo(
                    startX + posLeftOffset_ - (textWidth * -1),
                    startY
                            )
                path_.lineTo(
                    startX + posLeftOffset_ + 1 + (thickness / 3),
                    startY
                            )
            }

            val contentPaint = object : Paint() {
                init {
                    strokeWidth = thickness
                    color = textColor
                    textSize = convertDpToPixel(contentSize, context)
                }
            }

            // This stroke, in backgroundColorInt with the same thickness as the line, forms the
            // bar the content text sits on.
            val contentLine = object : Paint() {
                init {
                    strokeWidth = thickness
                    color = backgroundColorInt

                    isAntiAlias = true
                    style = Paint.Style.STROKE
                }
            }

            // While the option is marked as moving, the text and the bar are drawn at half their
            // alpha, so 255 becomes 127.
            if (isSelected) {
                contentPaint.color = Color.argb(Color.alpha(contentPaint.color) / 2, Color.red(contentPaint.color), Color.green(contentPaint.color), Color.blue(contentPaint.color))
                contentLine.color = Color.argb(Color.alpha(contentLine.color) / 2, Color.red(contentLine.color), Color.green(contentLine.color), Color.blue(contentLine.color))
            }

            canvass.drawPath(path_, contentLine)

            val type = Typeface.DEFAULT
            // textType ranges: 10–99 is italic, 100–109 bold and 110 or more bold italic, while
            // anything below 10, negatives included, is normal. For example, 101 is bold and also
            // underlined by the check below.
            val style = when (textType) {
                in 10..99   -> Typeface.ITALIC
                in 100..109 -> Typeface.BOLD
                in 110..Int.MAX_VALUE -> Typeface.BOLD_ITALIC
                else -> Typeface.NORMAL
            }

            contentPaint.typeface = Typeface.create(type, style)

            // Underlining depends only on the last decimal digit being 1, so 1, 11, 101 and -1 are
            // all underlined.
            if (textType.toString().last() == '1') {
                contentPaint.apply {
                    // Assigning flags replaces every flag, so underlined text loses anti-aliasing.
                    flags = Paint.UNDERLINE_TEXT_FLAG
                }
            } else {
                contentPaint.apply {
                    flags = Paint.ANTI_ALIAS_FLAG
                }
            }

            // The text baseline sits thickness+2 px above the bar's centre. On the negative side
            // it starts at the left end of the bar, shifted by textOffset.
            if (textWidth > 0) {
                canvass.drawText(
                    contentText,
                    endX + posLeftOffset_ + textOffset,
                    endY - thickness - 2,
                    contentPaint
                                )
            } else {
                canvass.drawText(
                    contentText,
                    startX + posLeftOffset_ - (textWidth * -1) + textOffset,
                    startY - thickness - 2,
                    contentPaint
                                )
            }
        }
    }

    /**
     * Builds two quadratic segments that meet at the midpoint, with control points level with the
     * start and end, so the curve leaves and arrives horizontally. For a start of (0,0) and an end
     * of (100,40), the midpoint is (50,20) and the control points are (25,0) and (75,40).
     */
    private fun drawCurve(startX: Float, startY:Float, endX:Float, endY:Float, thickness: Float, colorInt:Int, canvass: Canvas, lineText: String, textColor: Int, textWidth: Int, backgroundColorInt: Int, isContent: Boolean, contentText: String, contentSize: Float, isSelected:Boolean, textType:Int, textOffset:Float, aboveLine: Boolean, lineTextSize: Float, lineArrow:Long) {
        val path = Path()

        path.reset()
        path.moveTo(startX + posLeftOffset_, startY)
        path.quadTo(
            (startX + posLeftOffset_ + (startX + posLeftOffset_ + endX + posLeftOffset_) / 2.0f) / 2.0f,
            startY,
            (startX + posLeftOffset_ + endX + posLeftOffset_) / 2.0f,
            (startY + endY) / 2.0f
                   )
        path.quadTo(((startX + posLeftOffset_ + endX + posLeftOffset_) / 2.0f + endX + posLeftOffset_) / 2.0f, endY, (endX + posLeftOffset_), endY)


        val pLine = object : Paint() {
            init {
                style = Paint.Style.STROKE
                isAntiAlias = true
                strokeWidth = thickness
                // Unlike drawLine, this paint keeps colorInt's alpha.
                color = colorInt
            }
        }

        canvass.drawPath(path, pLine)


        // Arrow head at the end point
        if (lineArrow % 3 == 0L) {
            // dy is scaled by 0.156 because the curve ends horizontally, which keeps the barbs
            // close to horizontal. A dy and dx of 100 give about 8.9° instead of 45°.
            val angle_ = atan2(0.156*(endY-startY), (endX-startX).toDouble()).toFloat()
            // This width reduction is not undone. When both arrows are drawn, the start barbs use
            // 0.49 of the thickness.
            pLine.strokeWidth *= .7f
            val longestSide = 30
            val degree = PI / 5.5
            // The end barbs start 1 px left of the end point.
            canvass.drawLine(
                endX + posLeftOffset_ - 1, endY, endX + posLeftOffset_ - Math.cos(
                    angle_ - degree).toFloat() * longestSide, endY - Math.sin((angle_ - degree)).toFloat() * longestSide,
                pLine
                            )
            canvass.drawLine(
                endX + posLeftOffset_ - 1, endY, endX + posLeftOffset_ - Math.cos(
                    angle_ + degree).toFloat() * longestSide, endY - Math.sin((angle_ + degree)).toFloat() * longestSide,
                pLine
                            )
        }

        // Arrow head at the start point
        if (lineArrow % 5 == 0L) {
            // The start angle uses the same 0.156 flattening, with the y difference flipped as in
            // drawLine.
            val angle_ = atan2(0.156*(startY-endY), (endX-startX).toDouble()).toFloat()
            pLine.strokeWidth *= .7f
            val longestSide = 30
            val degree = PI / 5.5
            canvass.drawLine(
                startX + posLeftOffset_ , startY, startX + posLeftOffset_ + Math.cos(
                    angle_ - degree).toFloat() * longestSide, startY - Math.sin((angle_ - degree)).toFloat() * longestSide,
                pLine
                            )
            canvass.drawLine(
                startX + posLeftOffset_, startY, startX + posLeftOffset_ + Math.cos(
                    angle_ + degree).toFloat() * longestSide, startY - Math.sin((angle_ + degree)).toFloat() * longestSide,
                pLine
                            )
        }



        if (lineText != "") {
            val aCoord = FloatArray(2)
            val pathMeas = PathMeasure(path, false)
            pathMeas.getPosTan(0.0f, null, aCoord)
            val pText = object : Paint() {
                init {
                    strokeWidth = thickness
                    color = if (aboveLine) {textColor} else {
                        getContrastVersionForColor(pLine.color)
                    }
                }
            }

            when (aboveLine) {
                true  -> pText.textSize = convertDpToPixel(lineTextSize, context)
                false -> pText.textSize = thickness
            }

            val textRect = Rect()
            val pathMeasure = PathMeasure(path, false)


            pText.getTextBounds(lineText, 0, lineText.length, textRect)

            val x = (pathMeasure.length / 2 - textRect.width() / 2).toFloat()
            val y = if (aboveLine) {
                (-thickness / 2) - (textRect.height().toFloat()/4)
            } else {
                (thickness / 2) - (thickness/6)
            }

            // The label follows the S-shaped curve, centred on half of the curve's measured
            // length.
            canvass.drawTextOnPath(lineText, path, x, y, pText)
        }

        if (isContent && textWidth != 0) {
            // The curve path is reused for the content bar, so this reset has to come after the
            // label has been drawn on it.
            path.reset()

            if (textWidth > 0) {
                // The bar starts 1 px before the end point, instead of the half thickness that
                // drawLine uses.
                val edX = endX + posLeftOffset_ - 1
                path.moveTo(edX, endY)
                path.lineTo(endX + posLeftOffset_ + textWidth+1, endY)
            } else {
                path.moveTo(
                    startX + posLeftOffset_ - (textWidth * -1),
                    startY
                            )
                // On the negative side, the bar ends 1 px past the start point, with no thickness
                // term.
                path.lineTo(
                    startX + posLeftOffset_ + 1,
                    startY
                            )
            }

            val contentPaint = object : Paint() {
                init {
                    strokeWidth = thickness
                    color = textColor
                    textSize = convertDpToPixel(contentSize, context)
                }
            }


            val contentLine = object : Paint() {
                init {
                    strokeWidth = thickness
                    color = backgroundColorInt

                    isAntiAlias = true
                    style = Paint.Style.STROKE
                }
            }

            if (isSelected) {
                contentPaint.color = Color.argb(Color.alpha(contentPaint.color) / 2, Color.red(contentPaint.color), Color.green(contentPaint.color), Color.blue(contentPaint.color))
                contentLine.color = Color.argb(Color.alpha(contentLine.color) / 2, Color.red(contentLine.color), Color.green(contentLine.color), Color.blue(contentLine.color))
            }

            canvass.drawPath(path, contentLine)

            val type = Typeface.DEFAULT

            // Uses the same textType ranges as drawLine.
            val style = when (textType) {
                in 10..99             -> Typeface.ITALIC
                in 100..109           -> Typeface.BOLD
                in 110..Int.MAX_VALUE -> Typeface.BOLD_ITALIC
                else                    -> {
                    Typeface.NORMAL
                }
            }

            contentPaint.typeface = Typeface.create(type, style)

            if (textType.toString().last() == '1') {
                contentPaint.apply {
                    flags = Paint.UNDERLINE_TEXT_FLAG
                }
            } else {
                contentPaint.apply {
                    flags = Paint.ANTI_ALIAS_FLAG
                }
            }

            // The text is placed as in drawLine: after the end point, or at the bar's left end
            // when textWidth is negative.
            if (textWidth > 0) {
                canvass.drawText(
                    contentText,
                    endX + posLeftOffset_ + textOffset,
                    endY - thickness - 2,
                    contentPaint
                                )
            } else {
                canvass.drawText(
                    contentText,
                    startX + posLeftOffset_ - (textWidth * -1) + textOffset,
                    startY - thickness - 2,
                    contentPaint
                                )
            }
        }
    }
}
