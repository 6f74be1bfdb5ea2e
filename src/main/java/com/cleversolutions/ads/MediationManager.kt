/*
 * Keeps one bidding controller per ad type and one per banner size, each built on first use from
 * the config's waterfall for its type. Interstitial and rewarded loads start here, and banners
 * start through their container. Disabled types are only recorded; enabling one again refills its
 * controllers, and a new config rebuilds them all.
 */
package com.cleversolutions.ads

import android.content.Context
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.mediation.BannerController
import com.cleversolutions.internal.mediation.BiddingController

/**
 * The app's entry point: holds one controller per ad type, and one per banner size.
 */
class MediationManager(context: Context, val managerID: String, config: AdsInternalConfig) {

    /**
     * Keyed by AdType, or by AdSize for banners, in insertion order.
     */
    private val controllers = LinkedHashMap<Any, BiddingController>()
    private val disabledTypes = HashSet<AdType>()

    var lastPageAdContent: LastPageAdContent? = null

    /** A new config rebuilds the controllers; each new one takes over the old one's queue. */
    var config: AdsInternalConfig = config
        set(value) {
            field = value
            // Copied first, because getController below adds to the same map.
            val old = ArrayList(controllers.values)
            controllers.clear()
            for (controller in old) {
                // Passing the old size keeps a banner controller a banner one; others pass null.
                getController(controller.type, (controller as? BannerController)?.adSize)
                    .adoptQueue(controller)
            }
        }

    init {
        // Each new manager overwrites the shared context with its application context.
        ServiceLocator.instance.context = context.applicationContext
    }

    fun isEnabled(type: AdType): Boolean = type !in disabledTypes

    fun setEnabled(type: AdType, enabled: Boolean) {
        if (!enabled) {
            disabledTypes.add(type)
            return
        }
        disabledTypes.remove(type)
        for (controller in controllers.values.filter { it.type == type }) {
            controller.refillQueue()
        }
    }

    /** Loads an interstitial or rewarded ad; banners load through their container. */
    fun loadAd(type: AdType) {
        getController(type).run {
            prepareRequest()
            requestNext()
        }
    }

    fun isAdReady(type: AdType): Boolean =
        controllers.values.any { it.type == type && it.takeAgent(false) != null }

    internal fun getController(type: AdType, size: AdSize? = null): BiddingController =
        controllers.getOrPut(size ?: type) {
            val waterfallData = config.waterfallData(type)
            if (size != null) {
                BannerController(type, config, waterfallData, size)
            } else {
                BiddingController(type, config, waterfallData, null)
            }.also { it.configProvider = this }
        }
}
