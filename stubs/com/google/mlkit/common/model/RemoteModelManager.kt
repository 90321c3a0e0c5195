// Stand-in for ML Kit's RemoteModelManager: nothing is downloaded; the list of "downloaded" models is
// kept on this machine, in <backend dir>/models.txt (one model name a line), and the base model "en"
// is always there, as on a device.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.BackendFolder
import java.io.File

class RemoteModelManager private constructor() {
    private val file get() = File(BackendFolder.dir, "models.txt")

    private fun names(): MutableSet<String> =
        (if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()).toMutableSet().apply { add("en") }

    private fun store(names: Set<String>) = file.also { it.parentFile.mkdirs() }.writeText(names.joinToString("\n"))

    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        Tasks.forResult(names().map { type.getConstructor(String::class.java).newInstance(it) }.toSet())

    /**
     * Unlike ML Kit, which downloads in the background and honours the conditions, this only
     * records the name and returns an already completed task.
     */
    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
        store(names() + model.modelName)
        return Tasks.forResult(null)
    }

    fun deleteDownloadedModel(model: RemoteModel): Task<Void> {
        store(names() - model.modelName)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()
        @JvmStatic
        fun getInstance() = instance
    }
}
