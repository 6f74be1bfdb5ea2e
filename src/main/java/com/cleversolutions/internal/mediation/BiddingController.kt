/*
 * Runs one ad type, or one banner size, of one manager. It keeps a waterfall of the config's
 * networks in eCPM order and, when any adapter bids for the type, an auction. The floor tracks the
 * best ready price, so new requests look only for better ones. takeAgent and onBidsChanged pick
 * the higher of the waterfall's ready agent and the best bid, and a tie goes to the waterfall.
 * When the waterfall runs out, the controller reports a ready ad, waits for a busy auction, or
 * fails with code 3.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.PriceFormat
import com.cleversolutions.internal.bidding.AuctionManager
import java.lang.ref.WeakReference

/**
 * One ad type (one banner size) of one manager: runs its waterfall and its auction, and hands
 * out the best ready ad.
 */
internal open class BiddingController(
    val type: AdType,
    val data: AdsInternalConfig,
    val waterfallData: IntArray,
    size: AdSize?
) {
    var configProvider: MediationManager? = null

    /**
     * Weak, so a controller never keeps an activity alive.
     */
    var weakContext: WeakReference<Context>? = null
        private set

    /** The price in hand: networks below it are skipped. */
    var floorCpm = 0.0
        private set

    /**
     * Example: waterfallData [0, 1, 2] lists the three providers; the top level is the highest
     * lvl, or 0 for an empty waterfall.
     */
    val waterfall: WaterfallRequest = waterfallData.map { data.providers[it] }.let {
        WaterfallRequest(type, it.toMutableList(), it.maxOfOrNull { info -> info.lvl } ?: 0,
            WeakReference(this))
    }

    /** The networks that bid for this type, or null when none does. */
    val auction: AuctionManager? = data.providers
        .mapNotNull { AdsManager.getAdapter(it.net)?.initBidding(type, it) }
        .takeIf { it.isNotEmpty() }
        ?.let { AuctionManager(type, it.toTypedArray(), WeakReference(this)) }

    open val debugName: String
        get() = type.name

    fun retainContext(context: WeakReference<Context>) {
        weakContext = context
    }

    fun logInfo(message: String) {
        if (AdsManager.isLogEnabled) Log.d(TAG, "$debugName | $message")
    }

    fun logWarning(message: String) {
        Log.w(TAG, "$debugName | $message")
    }

    /** Raises the floor; the price of an agent that just [loaded] sets it. */
    fun updateCpm(cpm: Double, loaded: Boolean) {
        // Example: with a floor of 2.0, a loaded agent at 1.0 sets it to 1.0, an unloaded 1.5
        // leaves it, and 2.5 raises it.
        if (loaded || cpm > floorCpm) floorCpm = cpm
    }

    /** Sets the floor to the best ready price, 0 when nothing is ready. */
    fun prepareRequest() {
        floorCpm = takeAgent(false)?.cpm ?: 0.0
    }

    fun requestNext() {
        auction?.attach(this)
        waterfall.startRequests(this)
    }

    /** The best bid wins when it pays more than the waterfall's ready ad; else the bids lose. */
    fun onBidsChanged() {
        val auction = auction ?: return
        val ready = waterfall.getReadyAgent()
        val best = auction.bestCachedUnit
        if (best != null && best.cpm > (ready?.cpm ?: 0.0)) {
            // Example: a bid of 2.5 over a ready 2.0 wins; an equal 2.0 loses.
            auction.notifyWinner(best, waterfall.findCpmBelow(best.cpm))
            return
        }
        // A loss notice needs both a bid and a ready waterfall price.
        if (best != null && ready != null) auction.notifyLoss(ready.cpm, ready.network)
        if (waterfall.isExhausted) onRequestsExhausted()
    }

    fun onWinnerLoaded() {
        onLoadSuccess()
    }

    open fun onLoadSuccess() {
        logInfo("Ad loaded")
    }

    open fun onLoadFailed(errorCode: Int) {
        logWarning("Load failed with code $errorCode")
    }

    fun onRequestsExhausted() {
        when {
            // Order matters: a ready ad wins over a busy auction, which wins over failure.
            takeAgent(false) != null -> onLoadSuccess()
            auction?.isIdle == false -> logInfo("Waiting for the auction")
            else -> onLoadFailed(NO_FILL)
        }
    }

    /** The higher of the best ready bid and the waterfall's ready agent; [remove] frees its place. */
    fun takeAgent(remove: Boolean): MediationAgent? {
        val unit = auction?.bestReadyUnit
        val agent = waterfall.getReadyAgent()
        if (unit != null && (agent == null || unit.cpm > agent.cpm)) {
            val winner = unit.agent
            if (remove) auction.releaseUnit(unit)
            return winner
        }
        if (agent != null && remove) waterfall.tryFreeAgent(agent)
        return agent
    }

    fun onAgentUpdated(agent: MediationAgent) {
        if (agent.currStatus == 3 || agent.currStatus == 4) {
            logInfo("[${agent.network}] status ${agent.currStatus}: ${agent.error}")
        }
    }

    fun onAgentClosed() {
        refillQueue()
    }

    fun reportUnit(unit: BiddingUnit) {
        logInfo("[${unit.network}] bid status ${unit.currStatus}, cpm ${PriceFormat.createPriceStr(unit.cpm)}")
    }

    /** Loads the next ad. */
    open fun refillQueue() {
        prepareRequest()
        requestNext()
    }

    /** Takes over a controller of an older config: its context, and disposes its ads and bids. */
    open fun adoptQueue(controller: BiddingController) {
        // The context carries over, and the old controller's ads are disposed and its bids reset,
        // so the new one starts empty.
        weakContext = controller.weakContext
        controller.waterfall.disposeAgents()
        controller.auction?.reset()
    }

    companion object {
        private const val TAG = "CAS"

        /** The error code when no network filled. */
        const val NO_FILL = 3
    }
}
