/*
 * Hears when an adapter's SDK start has succeeded or failed.
 */
package com.cleversolutions.ads.mediation

interface MediationInitListener {

    fun onMediationInitialized(wrapper: MediationAdapter)
}
