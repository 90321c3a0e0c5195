/*
 * Enumerates kinds of change to a map, from field edits and design updates to import, undo, redo
 * and renames.
 */
package com.fenletec.toschit.mindmappingtool

enum class ChangesTypes {

    ForceUpdate,

    AddField,

    RemoveField,

    UpdateField,

    UpdateMapBackground,

    UpdateMapDesign,

    UpdateFabPosition,

    Import,

    Undo,

    Redo,

    ChangeAdvancedOption,

    UIC,

    AIC,

    DIC,

    UICD,

    UL,

    MapRename,

    linkChange,

    RelocateField,
}
