/*
 * A serializable pair of a field list and its margin, kept in overlayMaps.
 */
package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

data class OverlayMap(var map: MutableList<FieldData>, var margin: FieldMargin) : Serializable
