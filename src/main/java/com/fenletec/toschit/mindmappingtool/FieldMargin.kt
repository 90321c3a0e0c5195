package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

/**
 * The space kept around a field or an overlay map, in pixels.
 */
data class FieldMargin(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0) : Serializable
