package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

class ParentRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Only multi-touch is intercepted, so single-finger events still reach child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        //if true, no views below will get the event. however, we also need the event to test for zoom
        return ev != null && ev.pointerCount > 1
    }
}
