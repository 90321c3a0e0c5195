package com.fenletec.toschit.mindmappingtool.menu

import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.initProcess
import com.fenletec.toschit.mindmappingtool.loadAESKeyAndInit
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask
import kotlin.jvm.internal.Ref

/**
 * Busy-waits on the calling thread, so it must not be called from the UI thread, which runs the
 * key load queued below. The Ref holders are shared with the callback, so its updates reach the
 * caller.
 */
fun showUploadPrivateMapWork(fragment: OnlineMenuFragment,
                             index: Int,
                             key: Ref.ObjectRef<String>,
                             jobs: MutableList<StorageTask<UploadTask.TaskSnapshot>>,
                             storage: FirebaseStorage,
                             finishedTask: Ref.IntRef,
                             taskSize: Int,
                             imageCount: Ref.IntRef,
                             hidden: Ref.BooleanRef,
                             loadingInterface: Ref.ObjectRef<LoadingDialogInterface>
) {
    // Wait until any running key initialisation has finished, and claim it before the key load is
    // queued, so that the next upload waits for this one (the first of them makes the key)
    synchronized(OnlineMenuFragment) {
        while(initProcess > 0 ){ Thread.sleep(10) }
        initProcess++
    }
    // activity!! throws if the fragment is detached.
    fragment.activity!!.runOnUiThread {
        loadAESKeyAndInit(
            fragment.activity!!,
            "aes",
            0, UploadPrivateMapCipherAction(
                fragment,
                index,
                key,
                jobs,
                storage,
                finishedTask,
                taskSize,
                imageCount,
                hidden,
                loadingInterface))
        // the claim above; loadAESKeyAndInit holds its own until the key is ready
        initProcess--
    }
}
