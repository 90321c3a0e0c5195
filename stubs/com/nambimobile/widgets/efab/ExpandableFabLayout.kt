// Stand-in for the expandable-FAB library's ExpandableFabLayout: the parent of one ExpandableFab
// and its FabOptions. The options stand stacked above the FAB and are hidden until it opens them;
// each has its label to its left (here its description), a tap on which is one on the option.
package com.nambimobile.widgets.efab

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children

class ExpandableFabLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val options get() = children.filterIsInstance<FabOption>()
    private val labels = mutableListOf<TextView>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        val fab = children.filterIsInstance<ExpandableFab>().first()
        // Each option one FAB (56dp and its 16dp margin) higher than the one below it.
        val step = (72 * resources.displayMetrics.density).toInt()
        options.toList().forEachIndexed { i, option ->
            option.layoutParams = (option.layoutParams as LayoutParams).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                marginEnd = (16 * resources.displayMetrics.density).toInt()
                bottomMargin = marginEnd + (i + 1) * step
            }
            option.visibility = GONE
            labels += TextView(context).apply {
                text = option.contentDescription
                setBackgroundColor(0xE0FFFFFF.toInt())
                setPadding(step / 9, step / 18, step / 9, step / 18)
                visibility = GONE
                setOnClickListener { option.performClick() }
            }
            addView(labels.last(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                marginEnd = step + (16 * resources.displayMetrics.density).toInt()
                bottomMargin = (option.layoutParams as LayoutParams).bottomMargin + step / 5
            })
        }
        // Unlike the library, which animates the options in and out, a tap here only switches
        // their visibility at once.
        fab.setOnClickListener { if (fab.efabEnabled) show(options.none { it.visibility == VISIBLE }) }
    }

    /** Shows or hides the options. */
    internal fun show(open: Boolean) = (options + labels).forEach { it.visibility = if (open) VISIBLE else GONE }
}
