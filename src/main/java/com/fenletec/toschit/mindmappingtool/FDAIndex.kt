/*
 * Assigns each named setting a fixed integer index from 0 to 6.
 */
package com.fenletec.toschit.mindmappingtool

enum class FDAIndex(val index: Int) {
    ExtraSize (0),
    LineText (1),
    TextSizeFactor (2),
    LineTextAboveLine (3),
    ConnectionTextSizeFactor (4),
    ConnectionArrowhead (5),
    ConnectionTextColor (6)
}
