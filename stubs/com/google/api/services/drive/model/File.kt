// Stand-in for the Google Drive API v3 client's File: the metadata of one app data file.
package com.google.api.services.drive.model

class File {
    var id: String = ""
    var name: String = ""
    var mimeType: String? = null
    var parents: List<String>? = null
}
