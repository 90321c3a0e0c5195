/*
 * Mutable drawing settings made of integer codes, three colours and a thickness. They default to
 * black connections and text on white at 10f, and are Serializable for object streams.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Color
import java.io.Serializable

data class MapFieldDesign(
    var fieldShape: Int = 5,
    var fieldBackgroundShape: Int = 0,
    var connectionColorInt: Int = Color.BLACK,
    var textType: Int = 0,
    var textColorInt: Int = Color.BLACK,
    var backgroundColorInt: Int = Color.WHITE,
    var connectionType: Int = 1,
    var connectionThickness: Float = 10f
) : Serializable
