// Stand-in for Cloud Storage for Firebase's UploadTask: an upload to the blobs on this machine.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

class UploadTask internal constructor(task: Task<TaskSnapshot>) : StorageTask<UploadTask.TaskSnapshot>(task) {
    class TaskSnapshot internal constructor()
}
