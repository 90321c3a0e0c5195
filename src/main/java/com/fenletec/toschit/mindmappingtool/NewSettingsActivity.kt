/*
 * An activity that only performs the AppCompatActivity base setup when it is created.
 */
package com.fenletec.toschit.mindmappingtool

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class NewSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
