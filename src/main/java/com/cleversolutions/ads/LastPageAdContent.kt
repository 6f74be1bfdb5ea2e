package com.cleversolutions.ads

/**
 * The app's own ad, shown when no network fills.
 */
data class LastPageAdContent(val headline: String, val destinationURL: String)
