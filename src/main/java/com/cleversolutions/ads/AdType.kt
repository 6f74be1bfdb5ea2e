/*
 * The ad kinds, each choosing its eCPM array and controller.
 */
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded
}
