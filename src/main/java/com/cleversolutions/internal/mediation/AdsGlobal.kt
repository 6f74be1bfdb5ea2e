/*
 * Keeps the request status and retry time that agents and bid units share; subclasses extend each
 * transition.
 */
package com.cleversolutions.internal.mediation

import android.os.SystemClock

/**
 * Request status shared by agents and bid units: 1 not requested, 2 loading, 0 loaded, 3 failed,
 * 4 timed out, 5 no adapter, 6 broken adapter, 8 closed after it was shown.
 */
abstract class AdsGlobal {

    var currStatus = 1

    /** Uptime before which no new request is made. */
    private var retryAfter = 0L

    open fun beginRequest() {
        currStatus = 2
    }

    open fun onRequestSuccess() {
        currStatus = 0
    }

    open fun onRequestFailed(delayMillis: Long, status: Int) {
        currStatus = status
        // Example: failing at uptime 5000 with RETRY_DELAY blocks requests until 125000.
        retryAfter = SystemClock.uptimeMillis() + delayMillis
    }

    /** A timed out request is not retried before a failed one would be. */
    open fun onRequestTimeout() {
        currStatus = 4
        retryAfter = SystemClock.uptimeMillis() + RETRY_DELAY
    }

    fun isRequestAllowed(): Boolean =
        currStatus != 2 && SystemClock.uptimeMillis() >= retryAfter

    companion object {
        const val RETRY_DELAY = 120000L
    }
}
