/*
 * Schedules the library's work on the main looper, making a fresh Handler for each call, and
 * reports connectivity from the stored application context.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.internal.ServiceLocator

/**
 * Runs the library's work on the main looper.
 */
object CASHandler {

    private fun mainHandler() = Handler(Looper.getMainLooper())

    fun post(runnable: Runnable) {
        mainHandler().post(runnable)
    }

    fun post(delayMillis: Long, job: CASJob) {
        val handler = mainHandler()
        // The job keeps this handler so it can remove its own post.
        job.thread = handler
        handler.postDelayed(job, delayMillis)
    }

    /**
     * True on the main thread; elsewhere the runnable is posted there and false is returned.
     */
    fun validateOrPost(runnable: Runnable): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return true
        post(runnable)
        return false
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        // With no context or no ConnectivityManager, the device counts as connected.
        val context = ServiceLocator.instance.context ?: return true
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // No active network counts as disconnected.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
