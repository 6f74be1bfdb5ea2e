/*
 * Tracks one network SDK's start-up. initialize starts it once, only from state 1, and the
 * network's call to onInitialized records 0 or 3 and notifies each waiting listener once. Init
 * methods for ad types the network lacks throw.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.mediation.NetworkInfo

/**
 * One network's SDK. The network part starts the SDK and calls [onInitialized] when it is done.
 */
abstract class MediationAdapter {

    /** 0 ready, 1 not started, 2 starting, any other value failed. */
    var state = 1
        private set

    private val initListeners = ArrayList<MediationInitListener>()

    fun initialize() {
        // Calls while starting or after the result are ignored, so a failed SDK is never restarted
        // here.
        if (state != 1) return
        state = 2
        startSdk()
    }

    fun subscribeOnInit(listener: MediationInitListener) {
        if (listener !in initListeners) initListeners.add(listener)
    }

    protected fun onInitialized(success: Boolean) {
        state = if (success) 0 else 3
        // Copied and cleared before notifying, so listeners can subscribe again during their
        // callback.
        val listeners = ArrayList(initListeners)
        initListeners.clear()
        for (listener in listeners) listener.onMediationInitialized(this)
    }

    protected abstract fun startSdk()

    open fun initBanner(info: NetworkInfo, size: AdSize): MediationBannerAgent = throw NotImplementedError()

    open fun initBanner(info: NetworkInfo): MediationBannerAgent = throw NotImplementedError()

    open fun initInterstitial(info: NetworkInfo): MediationAgent = throw NotImplementedError()

    open fun initRewarded(info: NetworkInfo): MediationAgent = throw NotImplementedError()

    /** The network's bid for the type, or null when it does not bid. */
    open fun initBidding(type: AdType, info: NetworkInfo): BiddingUnit? = null
}
