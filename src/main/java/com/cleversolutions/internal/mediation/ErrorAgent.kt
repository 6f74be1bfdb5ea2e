/*
 * Fills a waterfall slot whose network has no adapter or a broken one, keeping its index, status
 * and message.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Stands in a slot whose network is missing (status 5) or broken (status 6); never requested.
 */
class ErrorAgent(index: Int, status: Int, message: String) : MediationAgent() {

    init {
        this.index = index
        currStatus = status
        error = message
    }

    override fun requestAd() {
        // If requested anyway, beginRequest turns this into status 3 and rethrows.
        throw UnsupportedOperationException(error)
    }

    override fun disposeAd() {
        // Holds no ad.
    }
}
