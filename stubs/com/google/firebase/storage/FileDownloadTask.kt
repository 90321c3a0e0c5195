// Stand-in for Cloud Storage for Firebase's FileDownloadTask: a download of a blob on this
// machine into a local file.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

class FileDownloadTask internal constructor(task: Task<TaskSnapshot>) : StorageTask<FileDownloadTask.TaskSnapshot>(task) {
    class TaskSnapshot internal constructor()
}
