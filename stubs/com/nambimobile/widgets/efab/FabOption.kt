// Stand-in for the expandable-FAB library's FabOption: one option of an ExpandableFab; a tap on it
// also closes the options.
package com.nambimobile.widgets.efab

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabOption(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener {
            (parent as ExpandableFabLayout).show(false)
            listener?.onClick(it)
        }
    }
}
