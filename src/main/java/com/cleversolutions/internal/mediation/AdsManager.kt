/*
 * A FrameLayout that loads banners through its manager's banner controller for its size. tryLoadAd
 * hands any shown content back and asks the controller to fill this container. The controller
 * answers with onBannerReady, which swaps in the agent's view, or with onBannerEmpty. The
 * companion caches one adapter result per mapped network name.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.content.ReadyAdContent

/**
 * The banner container the app puts in its layout.
 */
class AdsManager(context: Context, size: AdSize) : FrameLayout(context) {

    var manager: MediationManager? = null

    var adListener: AdViewListener? = null

    /** Stays in its controller's queue after a failed load, so it is filled later. */
    var isAutoloadEnabled = true

    internal var content: ReadyAdContent? = null
        private set

    val isAdReady: Boolean
        get() = content != null

    /** A new size moves a waiting container to the new size's controller. */
    var size: AdSize = size
        set(value) {
            val old = field
            field = value
            // Equal sizes, by data class equality, do nothing; a missing controller for the old
            // size is created by the lookup.
            if (old != value) bannerController(old)?.retryForSize(value)
        }

    private fun bannerController(size: AdSize): BannerController? =
        manager?.getController(AdType.Banner, size) as? BannerController

    /** Loads a new ad, handing the current one back to be marked used. */
    fun tryLoadAd() {
        val controller = bannerController(size) ?: return
        val used = content
        // Cleared before the controller runs, so isAdReady is false until a new ad is delivered.
        content = null
        controller.loadIntoContainer(this, used)
    }

    internal fun onBannerReady(content: ReadyAdContent) {
        this.content = content
        // Clears the old banner before the new view goes in.
        removeAllViews()
        (content.agent as? MediationBannerAgent)?.view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it)
        }
        // The listener hears even when the agent has no view.
        adListener?.onAdLoaded()
    }

    internal fun onBannerEmpty(error: AdError) {
        adListener?.onAdFailed(error)
    }

    companion object {
        private val adapters = HashMap<String, AdapterResult>()

        val isLogEnabled: Boolean
            get() = MediationSettings.isDebugMode()

        /** Android and Robolectric route System.out to the log. */
        fun flushLogs() {
            System.out.flush()
        }

        /** The network's adapter, created once; null when the network has none. */
        fun getAdapter(net: String): MediationAdapter? {
            // Unmapped names return null uncached; a mapped name's result is made once and reused.
            val name = AdapterResult.mapNetworkName(net) ?: return null
            return adapters.getOrPut(name) { AdapterResult.createResult(name) }.adapter
        }
    }
}
