/*
 * Holds a manager's networks with per-type eCPM arrays and turns them into waterfall orders.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.NetworkInfo

/**
 * The networks of a manager; each eCPM array runs parallel to [providers].
 */
class AdsInternalConfig(
    val providers: List<NetworkInfo>,
    val bEcpm: DoubleArray,
    val iEcpm: DoubleArray,
    val rEcpm: DoubleArray
) {
    /** Indexes of the providers with an eCPM above 0 for the type, highest first. */
    fun waterfallData(type: AdType): IntArray {
        val ecpm = when (type) {
            AdType.Banner -> bEcpm
            AdType.Interstitial -> iEcpm
            AdType.Rewarded -> rEcpm
        }
        // Example: [3, 2, 1] gives [0, 1, 2], and [1, 0, 5] gives [2, 0]; entries beyond the
        // providers are dropped.
        return ecpm.indices.filter { it < providers.size && ecpm[it] > 0.0 }
            .sortedByDescending { ecpm[it] }.toIntArray()
    }
}
