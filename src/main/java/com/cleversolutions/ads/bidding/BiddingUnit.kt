/*
 * Holds one network's bid for one ad type. requestBid marks the unit loading and asks the network
 * through bid. It then stores the answer's price and seat, or clears them on failure, and reports
 * to the auction manager either way. The unit is also its winning agent's load listener, so the
 * agent's late load or failure updates the unit's own status.
 */
package com.cleversolutions.ads.bidding

import android.content.Context
import android.os.SystemClock
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.bidding.AuctionManager
import com.cleversolutions.internal.mediation.AdsGlobal
import com.cleversolutions.internal.mediation.AgentLoadListener
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.NetworkInfo
import org.json.JSONObject

/**
 * One network's bid for one ad type. A bid answer holds its `price` and, when another seat
 * bought it, its `seat`.
 */
abstract class BiddingUnit(val type: AdType, val netInfo: NetworkInfo) : AdsGlobal(),
    AgentLoadListener {

    val network: String
        get() = netInfo.net

    /** The seat that placed the bid, else the network. */
    var demandSource: String = netInfo.net
        private set

    /** The bid price, 0 when no bid is held. */
    var cpm = 0.0
        private set

    /**
     * A bid at 0 or without a price counts as none.
     */
    val isAdCached: Boolean
        get() = cpm > 0.0

    /** Milliseconds the last bid request took. */
    var lastResponseTime = 0L
        private set

    var agent: MediationAgent? = null

    fun resetBid() {
        cpm = 0.0
        demandSource = network
    }

    /** Binds the agent to this unit's price and network, logging through [manager]. */
    fun initAgent(agent: MediationAgent, manager: MediationLogger) {
        this.agent = agent
        // The agent takes the current price, so it should be bound once the bid is in.
        agent.initManager(type, manager, cpm, netInfo)
    }

    internal fun requestBid(context: Context?, manager: AuctionManager) {
        // Status 2 keeps isRequestAllowed false until the answer, so no second request goes out
        // meanwhile.
        beginRequest()
        val start = SystemClock.uptimeMillis()
        bid(context, object : BiddingResponseListener {
            override fun onBidResponse(response: JSONObject) {
                lastResponseTime = SystemClock.uptimeMillis() - start
                cpm = response.optDouble("price", 0.0)
                demandSource = response.optString("seat", network)
                onRequestSuccess()
                manager.onBidSuccess(this@BiddingUnit)
            }

            override fun onBidRequestFailed(error: BiddingError) {
                lastResponseTime = SystemClock.uptimeMillis() - start
                // Status 3 with the two-minute delay; the price is reset by the override below.
                onRequestFailed(AdsGlobal.RETRY_DELAY, 3)
                manager.onBidFailed(this@BiddingUnit, error)
            }
        })
    }

    override fun onRequestFailed(delayMillis: Long, status: Int) {
        // Reset first, so a failed unit never keeps an old price.
        resetBid()
        super.onRequestFailed(delayMillis, status)
    }

    /** A winner's ad that loads after its timeout is kept here. */
    override fun onLoaded(agent: MediationAgent) {
        // Cleared so the agent reports to this unit at most once.
        agent.loadListener = null
        onRequestSuccess()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        agent.loadListener = null
        // 360000 ms is six minutes, three times the usual retry delay.
        onRequestFailed(360000L, 3)
    }

    /** Sends the bid request; the answer goes to [listener]. */
    protected abstract fun bid(context: Context?, listener: BiddingResponseListener)

    /** Creates the agent that loads the winning ad. */
    abstract fun initAgent(): MediationAgent

    abstract fun sendWinNotice(price: Double, listener: BiddingResponseListener)

    abstract fun sendLossNotice(notice: AuctionNotice)
}
