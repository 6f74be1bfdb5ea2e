/*
 * The process-wide debug flag read by AdsManager to enable info logs.
 */
package com.cleversolutions.internal.mediation

object MediationSettings {

    /** Set by the app; it also turns the logs on. */
    var debugMode = false

    fun isDebugMode(): Boolean = debugMode
}
