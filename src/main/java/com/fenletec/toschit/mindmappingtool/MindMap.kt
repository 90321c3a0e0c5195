/*
 * Holds one mind map as a single Serializable data class: its fields, view offset and scale,
 * background and design, access data and overlay maps, so the whole map can be stored or passed as
 * one object.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Color
import java.io.Serializable

/**
 * Every property is a var, so callers change a map in place. additional holds values of mixed
 * types, so each slot must be read and cast by its position. Java serialization fails at runtime
 * if any nested value, such as FabPosition, MapFieldDesign, AllIC or OverlayMap, is not
 * serializable.
 */
data class MindMap(
    var name: String,
    var map: List<FieldData>,
    var fileName: String,
    var mapScale: Float = 0.5f,
    var moveX: Float = 0.0f,
    var moveY: Float = 0.0f,
    var backgroundColorInt: Int = Color.argb(255, 224, 224, 224),
    var password: String? = null,
    var mapStatus: Int = -1,
    var lastChange: String = "",
    var synchronized: Int = -1,
    var fabPosition: FabPosition = FabPosition(),
    var lastCustomColorInt: Int = Color.BLACK,
    var mapFieldDesign: MapFieldDesign = MapFieldDesign(),
    var additional: MutableList<Any?> = mutableListOf(
        false,
        1.0f,
        AllIC(),
        1.0f,
        1L,
        1L,
        "",
        "",
        byteArrayOf(),
        Color.BLACK),
    var preferStorage: Int = 0,
    var publicName: String? = null,
    var accessId: String? = null,
    var ownerId: String = "",
    var numberOfVisitors: Int = 0,
    var mapType: Int = 0,
    var iau: Boolean = false,
    var overlayMaps: MutableList<OverlayMap> = mutableListOf()
) : Serializable
