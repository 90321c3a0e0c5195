/*
 * Loads the mind map chosen in a spinner into a shared Ref.ObjectRef, so other code holding that
 * reference sees the current choice.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.loadMap
import kotlin.jvm.internal.Ref

class MapSelectionListener(
        private val selectedMindMap: Ref.ObjectRef<MindMap>,
        private val fileNameList: List<String>,
        private val mapSpinner: Spinner,
        private val fragment: OnlineMenuFragment
    ) :
        AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            //Empty
        }

        override fun onItemSelected(
            parentView: AdapterView<*>,
            selectedItemView: View,
            position: Int,
            id: Long
        ) {
            // The spinner position indexes fileNameList, so both must list maps in the same order;
            // an out-of-range index throws inside the try and is caught there.
            selectedMindMap.element =
                try {
                    loadMap(
                        fileNameList[mapSpinner.selectedItemPosition],
                        fragment.activity,
                        false
                    )
                } catch (e: Exception) {
                    // Any failure stores an empty MindMap rather than keeping the previous one.
                    MindMap("", ArrayList(), "")
                }
        }

    }
