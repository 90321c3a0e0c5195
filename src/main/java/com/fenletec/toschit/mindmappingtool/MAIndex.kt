/*
 * Gives each named entry a fixed integer index, 0 through 9, matching its declaration order.
 */
package com.fenletec.toschit.mindmappingtool

enum class MAIndex(val index: Int) {
    GenerationScaling(0),
    TextSizeFactorDefault(1),
    IndependentConnections(2),
    ConnectionTextSizeFactorDefault(3),
    ArrowHeadNC(4),
    ArrowHeadIC(5),
    Legend(6),
    PublicLink(7),
    PreviewImage(8),
    ConnectionTextColorDefault(9),
}
