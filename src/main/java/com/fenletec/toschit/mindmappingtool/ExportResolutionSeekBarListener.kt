/*
 * Labels the export resolution slider and copies its step into the shared quality holder, which
 * the code that created this listener can read later.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

class ExportResolutionSeekBarListener(
    private val valueText: TextView,
    private val resolutionSlider: SeekBar,
    private val quality: Ref.IntRef
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, newProgress: Int, fromUser: Boolean) {
        valueText.text = when (resolutionSlider.progress) {
            0 -> "very rough"
            1 -> "rough"
            2 -> "simple"
            3 -> "Good"
            4 -> "Height (recommended)"
            5 -> "Ultra (not recommended)"
            else -> ""
        }
        // quality holds the raw step, so step 4 stores 4. It is updated even when the label falls
        // back to empty.
        quality.element = resolutionSlider.progress
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
