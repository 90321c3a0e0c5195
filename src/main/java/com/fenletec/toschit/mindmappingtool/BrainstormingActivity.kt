/*
 * An AppCompat activity that also implements the Material NavigationView item-selection callback,
 * so it can be registered as a navigation view's listener.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView

class BrainstormingActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        TODO("Not yet implemented")
    }

}
