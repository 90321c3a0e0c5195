/*
 * Holds one field's state: its id, its parent's id and generation, lists of child ids kept apart
 * for the left and right sides, text, note and many nullable styling values. Serializable lets
 * instances go through Java object serialization, so every property type, FieldMargin included,
 * must serialize as well.
 */
package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

/**
 * The additional list starts with seven values of mixed types, so each element needs a cast by
 * position when read.
 */
data class FieldData(
    val id: Int,
    val idOfParent: Int,
    val generation: Int,
    var title: String,
    var posLeft: Boolean,
    var neighboringId: Int = -1,
    var hasCanvas: Boolean = false,
    var rightChildIds: MutableList<Int> = mutableListOf(),
    var leftChildIds: MutableList<Int> = mutableListOf(),
    var note: String = "",
    var fieldType: Int = 0,
    var fieldShape: Int? = null,
    // the int is the integer version of a Color Instance
    var connectionColorInt: Int? = null,
    var textType: Int? = null,
    var textColorInt: Int? = null,
    var backgroundColorInt: Int? = null,
    var relationTo: MutableList<Int> = mutableListOf(),
    var additional: MutableList<Any> = mutableListOf(
        0L, "", -1f, true, -1f, 0L, true
    ),
    var connectionType: Int? = null,
    var isKeepGeneration: Boolean = false,
    var connectionThickness: Float? = null,
    var bitmap: MutableList<Byte>? = null,
    var bitmapPath: String = "",
    var isFolded: Boolean = false,
    var fieldMargin: FieldMargin = FieldMargin(),
    var hyperlink: String? = null
) : Serializable
