// Stand-in for Cloud Storage for Firebase's StorageTask: a transfer's task, a real
// com.google.android.gms.tasks.Task whose listeners chain as StorageTask.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

abstract class StorageTask<R> internal constructor(private val task: Task<R>) : Task<R>() {

    /** The local transfers are done when their task is made, so there is never one left to stop. */
    fun cancel(): Boolean = false

    override fun addOnSuccessListener(listener: OnSuccessListener<in R>): StorageTask<R> = also { task.addOnSuccessListener(listener) }

    override fun addOnFailureListener(listener: OnFailureListener): StorageTask<R> = also { task.addOnFailureListener(listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in R>): StorageTask<R> =
        also { task.addOnSuccessListener(activity, listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in R>): StorageTask<R> =
        also { task.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): StorageTask<R> =
        also { task.addOnFailureListener(activity, listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): StorageTask<R> =
        also { task.addOnFailureListener(executor, listener) }

    override fun getException(): Exception? = task.exception

    override fun getResult(): R = task.result

    override fun <X : Throwable> getResult(exceptionType: Class<X>): R = task.getResult(exceptionType)

    override fun isCanceled(): Boolean = task.isCanceled

    override fun isComplete(): Boolean = task.isComplete

    override fun isSuccessful(): Boolean = task.isSuccessful
}
