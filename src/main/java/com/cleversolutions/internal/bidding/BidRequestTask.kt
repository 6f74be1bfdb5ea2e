/*
 * Runs one auction round: every unit that holds no bid, may request and is not already pending is
 * marked pending and asked. Each answer takes its unit off, and the last one off finishes the task
 * with the manager.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.mediation.AdsGlobal

/**
 * One round of bid requests: asks every unit that holds no bid and may request, then tells the
 * manager when all have answered.
 */
internal class BidRequestTask(
    private val manager: AuctionManager,
    private val context: Context?
) : Runnable {

    val pendingUnits = ArrayList<BiddingUnit>()

    override fun run() {
        val asked = manager.bidItems.filter {
            !it.isAdCached && it.isRequestAllowed() && it !in pendingUnits
        }
        pendingUnits.addAll(asked)
        for (unit in asked) {
            unit.requestBid(context, manager)
        }
        // Units that answer within their call have already finished the task.
        if (asked.isEmpty() && pendingUnits.isEmpty()) manager.onTaskFinished(this)
    }

    fun onBidReady(unit: BiddingUnit) {
        // Example: a floor of 2.0 and a bid of 1.5 fail the unit with status 3 and price 0.
        if (unit.cpm < manager.floorPrice) {
            manager.log("[${unit.network}] Bid below floor ${manager.floorPrice}", true)
            unit.onRequestFailed(AdsGlobal.RETRY_DELAY, 3)
        }
        onUnitFailed(unit)
    }

    /** Takes an answered unit off; the last one finishes the task. */
    fun onUnitFailed(unit: BiddingUnit) {
        // remove is false for a unit not pending, so a second answer cannot finish the task twice.
        if (pendingUnits.remove(unit) && pendingUnits.isEmpty()) {
            manager.onTaskFinished(this)
        }
    }
}
