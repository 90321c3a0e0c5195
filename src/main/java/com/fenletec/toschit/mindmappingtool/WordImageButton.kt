/*
 * Turns a word into a picture: imageWithWord draws the word over an optional image and returns it
 * as a bitmap drawable, and WordImageButton shows its content description that way. The bitmap is
 * sized to the measured text plus padding. The image is stretched over the whole bitmap, and the
 * word is then drawn twice, outline first and fill second. The button only changes the image when
 * it is set, so a description set after the image does not change the image already shown.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageButton

/**
 * [image], a placeholder, stretched to the size of [word] and with it written on it: white with a
 * dark edge, readable on any colour.
 */
fun imageWithWord(context: Context, image: Drawable?, word: CharSequence): Drawable {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
        textAlign = Paint.Align.CENTER
        // Only the STROKE pass below uses this width, for the dark outline. It is a fifth of the
        // text size, so 14 sp at a density of 2 gives 28 px text and a 5.6 px stroke.
        strokeWidth = textSize / 5
    }
    val padding = convertDpToPixel(6, context)
    // The padding is added on every side. For example, a word 100 px wide with 12 px of padding
    // gives a bitmap 124 px wide, and the height is the font's line spacing plus 24 px.
    val bitmap = Bitmap.createBitmap(paint.measureText(word.toString()).toInt() + 2 * padding, paint.fontSpacing.toInt() + 2 * padding, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // With a null image the background stays transparent and only the word is drawn.
    image?.run {
        setBounds(0, 0, bitmap.width, bitmap.height)
        draw(canvas)
    }
    // The ascent is negative and the descent positive, so taking away half their sum from the
    // middle puts the middle of the glyphs at the bitmap's vertical centre.
    val baseline = bitmap.height / 2f - (paint.descent() + paint.ascent()) / 2
    // The white fill is drawn over the dark stroke, so it covers the inner half of the outline and
    // leaves a dark edge around each letter.
    for ((style, color) in listOf(Paint.Style.STROKE to Color.DKGRAY, Paint.Style.FILL to Color.WHITE)) {
        paint.style = style
        paint.color = color
        canvas.drawText(word.toString(), bitmap.width / 2f, baseline, paint)
    }
    return BitmapDrawable(context.resources, bitmap)
}

/** An icon-only button whose image is a placeholder: its description is written on the image, as its word. */
class WordImageButton(context: Context, attrs: AttributeSet? = null) : AppCompatImageButton(context, attrs) {
    override fun setImageDrawable(drawable: Drawable?) =
        super.setImageDrawable(if (contentDescription == null) drawable else imageWithWord(context, drawable, contentDescription))
}
