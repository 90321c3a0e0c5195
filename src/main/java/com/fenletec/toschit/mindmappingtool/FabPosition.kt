/*
 * Serializable holder of a map scale, which defaults to 0.5, and X and Y offsets.
 */
package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

data class FabPosition(var mapScale: Float = 0.5f, var moveX: Float = 0f, var moveY: Float = 0f) : Serializable
