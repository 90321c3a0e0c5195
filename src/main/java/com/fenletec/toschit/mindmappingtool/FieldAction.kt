/*
 * Enumerates the kinds of action that apply to a field, with no attached data.
 */
package com.fenletec.toschit.mindmappingtool

enum class FieldAction
{
    Move,
    ChangeContent,
    AddSubItem,
    ShapeDesign,
    ColorDesign,
    Delete ,
    ShowIndependentConnectionDialog
}
