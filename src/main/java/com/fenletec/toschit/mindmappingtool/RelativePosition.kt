/*
 * Five placements relative to a reference: below, above, or as a sub-element, left or right.
 */
package com.fenletec.toschit.mindmappingtool

enum class RelativePosition {
    Below,
    Above,
    AsSubElement,
    AsLeftSubElement,
    AsRightSubElement
}
