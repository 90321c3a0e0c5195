// Stand-in for the Google Drive API v3 client's FileList: the files a list request found.
package com.google.api.services.drive.model

class FileList {
    /**
     * An unset list is empty in this stub, while the real FileList gives null.
     */
    var files: List<File> = emptyList()
}
