/*
 * Export outcomes, each carrying the string resource id of the message that describes that
 * outcome.
 */
package com.fenletec.toschit.mindmappingtool

enum class ExportSuccess(val message: Int)
{
    Completed (R.string.text_saved_to_gallery),
    NotCreated (R.string.text_directory_creation_error),
    TooBigForCombination (R.string.text_map_too_big_for_combination),
    Error (R.string.text_unknown_error),
    NoAccess (R.string.text_access_denied),
    WasCancelled (R.string.text_export_canceled)
}
