/*
 * Gives each named constant a fixed integer index, here only Arrowhead at 0.
 */
package com.fenletec.toschit.mindmappingtool

enum class ICAIndex(val index: Int) {
    Arrowhead(0),
}
