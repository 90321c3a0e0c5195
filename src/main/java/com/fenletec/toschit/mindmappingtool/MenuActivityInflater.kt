/*
 * Inflates the menu binding into the activity and sets it as the content view, unless the activity
 * is finishing or destroyed. It is passed to initApp as a callback.
 */
package com.fenletec.toschit.mindmappingtool

import com.fenletec.toschit.mindmappingtool.databinding.ActivityMenuBinding

class MenuActivityInflater(private val activity: MenuActivity) : Function0<Unit> {
    override fun invoke() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            activity.binding = ActivityMenuBinding.inflate(activity.layoutInflater)
            activity.setContentView(activity.binding.root)
        }
    }
}
