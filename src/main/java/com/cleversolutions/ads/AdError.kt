package com.cleversolutions.ads

/**
 * Why no ad was given: 1002 when the manager has the ad type disabled, 3 when no network filled.
 */
data class AdError(val code: Int)
