/*
 * Hears from the container once its banner is shown or missing.
 */
package com.cleversolutions.ads

/**
 * Hears what becomes of a banner container's load.
 */
interface AdViewListener {

    fun onAdLoaded()

    fun onAdFailed(error: AdError)
}
