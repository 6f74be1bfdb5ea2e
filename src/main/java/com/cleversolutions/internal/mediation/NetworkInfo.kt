package com.cleversolutions.internal.mediation

/**
 * One network of a config: [lvl] is its priority level, [settings] what its adapter reads.
 */
class NetworkInfo(val net: String, val lvl: Int, val settings: String)
