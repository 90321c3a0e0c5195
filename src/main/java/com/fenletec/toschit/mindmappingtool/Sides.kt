/*
 * Names the four sides: left, top, right and bottom.
 */
package com.fenletec.toschit.mindmappingtool

enum class Sides {
    Left,
    Top,
    Right,
    Bottom
}
