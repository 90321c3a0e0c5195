/*
 * Names four colour-picker targets: content text, background, connection and connection text.
 */
package com.fenletec.toschit.mindmappingtool

enum class ColorPickerType {
    ContentText,

    Background,

    Connection,

    ConnectionText
}
