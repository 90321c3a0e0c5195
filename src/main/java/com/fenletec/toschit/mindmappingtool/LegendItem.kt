/*
 * Holds one legend entry; only its text can change after construction.
 */
package com.fenletec.toschit.mindmappingtool

data class LegendItem(val line: Int, var text: String, val textColor: Int, val background: Int)
