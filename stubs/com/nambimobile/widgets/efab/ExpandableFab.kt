// Stand-in for the expandable-FAB library's ExpandableFab: the button that opens and closes the
// options of its ExpandableFabLayout.
package com.nambimobile.widgets.efab

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ExpandableFab(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {

    /** Until it is set, a tap opens nothing. */
    var efabEnabled = false
}
