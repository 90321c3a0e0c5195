/*
 * Shows a word label for the export font size slider, one word for each of its four steps.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.SeekBar
import android.widget.TextView

class ExportFontSizeSeekBarListener(
    private val fontSizeValue: TextView,
    private val fontSizeSlider: SeekBar
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, newProgress: Int, fromUser: Boolean) {
        // Steps 0 to 3 give small, medium, large and huge; any other progress clears the label.
        fontSizeValue.text = when (fontSizeSlider.progress) {
            0 -> "small"
            1 -> "medium"
            2 -> "large"
            3 -> "huge"
            else -> ""
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
