/*
 * Runs a bidding auction over a fixed array of bid units for one ad type, then drives loading of
 * the winning unit's ad content. A BiddingController, held only weakly, calls attach, which
 * creates a BidRequestTask and posts it. Bid results come back through onBidSuccess and
 * onBidFailed and are passed on to that task, and onTaskFinished clears the task and tells the
 * controller the bids changed. After a winner is chosen, notifyWinner sends a win notice and then
 * loads the winner's agent. The AgentLoadListener callbacks either send loss notices and report
 * the winner as loaded, or report the failure and ask the controller for the next request.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.PriceFormat
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.mediation.AdsManager
import com.cleversolutions.internal.mediation.AgentLoadListener
import com.cleversolutions.internal.mediation.BiddingController
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.RequestTimeoutJob
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class AuctionManager(
    val type: AdType,
    val bidItems: Array<BiddingUnit>,
    private var weakController: WeakReference<BiddingController>
) : MediationLogger, AgentLoadListener {
    /**
     * Returns null once the controller is collected; methods that need it check for null and log
     * or return early.
     */
    val controller: BiddingController?
        get() = weakController.get()

    /**
     * The in-flight request task; it is cleared by reset, or by onTaskFinished when the finishing
     * task is this one.
     */
    private var task: BidRequestTask? = null
    /**
     * Times out the loading of winner content; it is scheduled in loadWinnerContent and cancelled
     * on load, failure, exception and reset.
     */
    private val timer = RequestTimeoutJob()
    /**
     * Read once at construction from the controller present then, so a later attach to another
     * controller does not change it; it is 0.0 if the controller is already gone.
     */
    val floorPrice = controller?.floorCpm ?: 0.0
    override fun getContext(): Context? = controller?.weakContext?.get()

    /** Find the highest price cached unit with agent allowed to show now */
    val bestReadyUnit: BiddingUnit?
        get() {
            // Read once per call, so every unit is judged against the same connectivity state.
            val networkConnected = CASHandler.isNetworkConnected()
            var bestUnit: BiddingUnit? = null
            for (item in bidItems) {
                // The negated comparison lets a unit replace the current best when its cpm is
                // equal or higher, so among equal prices the later unit wins: cached cpms 1.0,
                // 2.0, 2.0 select the third unit.
                if (item.isAdCached
                    && (bestUnit == null || !(bestUnit.cpm > item.cpm))
                ) {
                    val agent = item.agent
                    // Both the unit and its agent must report cached; a unit with a null agent is
                    // skipped.
                    if (agent?.isAdCached == true) {
                        // Offline, a unit whose agent cannot show without network is skipped, so a
                        // cheaper unit that can show may be returned instead.
                        if (!networkConnected && !agent.isShowWithoutNetwork) {
                            agent.log("Ready but show are not allowed without network connection")
                        } else {
                            bestUnit = item
                        }
                    }
                }
            }
            return bestUnit
        }

    /** Find the highest price cached unit */
    val bestCachedUnit: BiddingUnit?
        get() {
            var bestUnit: BiddingUnit? = null
            for (item in bidItems) {
                // Uses the same tie rule as bestReadyUnit, but ignores the agent state and the
                // network.
                if (item.isAdCached
                    && (bestUnit == null || !(bestUnit.cpm > item.cpm))
                ) {
                    bestUnit = item
                }
            }
            return bestUnit
        }

    val isIdle: Boolean
        get() = task == null && !timer.isActive

    fun reset() {
        // The timer is cancelled first so a pending timeout cannot fire against an agent that is
        // about to be disposed.
        timer.cancel()
        task?.run {
            pendingUnits.clear()
            task = null
        }
        for (item in bidItems) {
            // The listener and manager are detached so callbacks from the disposed agent no longer
            // reach this manager.
            item.agent?.let {
                it.safeDisposeAd()
                it.loadListener = null
                it.setManager(null)
                item.agent = null
            }
            // Every unit has its bid reset, including units that never had an agent.
            item.resetBid()
        }
    }

    fun onBidSuccess(unit: BiddingUnit) {
        // The controller gets the report whether or not a task is running.
        reportUnit(unit)
        if (AdsManager.isLogEnabled) {
            val logStr = "Bid success: " + PriceFormat.createPriceStr(
                unit.cpm
            ) + " [" + unit.lastResponseTime + " millis]"
            if (unit.demandSource == unit.network) {
                logWithNetwork(logStr, unit.network, false)
            } else {
                logWithNetwork(logStr + " from " + unit.demandSource, unit.network, false)
            }
        }
        // While a task runs, the unit is handed to the task and the controller is not told here;
        // it hears about the bids through onTaskFinished.
        task?.run {
            // Continue request task with new unit
            onBidReady(unit)
            return
        }
        // Task are not exists, 
        // inform controller about the price
        // and about changed bids
        controller?.run {
            // A bid that arrives after the task ended is pushed straight to the controller as a
            // price update and a bids-changed event.
            updateCpm(unit.cpm, false)
            onBidsChanged()
        }
    }

    fun onBidFailed(unit: BiddingUnit, error: BiddingError) {
        if (AdsManager.isLogEnabled) {
            logWithNetwork(
                "Bid failed: " + error.message
                        + " Code:" + error.code + " [" + unit.lastResponseTime + " millis]",
                unit.network, true
            )
            val errContent = error.response
            // The error body is logged only when it is a non-empty JSON object.
            if (errContent != null && errContent.length() != 0) {
                logWithNetwork(errContent.toString(), unit.network, true)
            }
        }
        reportUnit(unit)
        task?.run {
            // Continue request task with failed unit
            onUnitFailed(unit)
            return
        }
        // Without a task the failure is only logged; the unit was already reported above.
        log("Request task is null")
    }

    fun onTaskFinished(task: BidRequestTask) {
        // Check controller exists
        val controller = controller ?: return
        // Only the current task may clear the field; a stale task from an earlier round is logged
        // and ignored.
        if (task == this.task) {
            this.task = null
            // When finished,
            // inform controller about changes with bids
            controller.onBidsChanged()
        } else {
            log("Request Task mismatch")
        }
    }

    fun notifyWinner(winner: BiddingUnit, waterfallPrice: Double) {
        // The clearing price starts at the waterfall price and is raised to the highest other cpm
        // strictly below the winner's: waterfall 0.5, winner 2.0, others 1.2 and 0.8 give 1.2.
        var winLossPrice = waterfallPrice
        for (unit in bidItems) {
            if (unit != winner && winLossPrice < unit.cpm && unit.cpm < winner.cpm) {
                winLossPrice = unit.cpm
            }
        }
        // When no waterfall price or lower bid lifted it, 80% of the winner's cpm is used: winner
        // 2.0 gives 1.6.
        if (winLossPrice < 0.0001) {
            winLossPrice = winner.cpm * 0.8
        }
        logWithNetwork("Send Win notice, clearing price: " + winLossPrice, winner.network, true)
        // Content loading continues on both outcomes of the win notice, so a failed notice does
        // not block the winner.
        winner.sendWinNotice(winLossPrice, object : BiddingResponseListener {
            override fun onBidRequestFailed(error: BiddingError) {
                logWarningFor(
                    "Failed Win notice: " + error.message
                            + " Code: " + error.code, winner.network
                )
                val errContent = error.response
                if (errContent != null) {
                    logWithNetwork("Content: $errContent", winner.network, false)
                }
                loadWinnerContent(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                logWithNetwork("Response Win notice", winner.network, true)
                loadWinnerContent(winner)
            }
        })
    }

    private fun loadWinnerContent(winner: BiddingUnit) {
        // Check controller exists
        val controller = controller ?: run {
            log("Load ad content called but manager detached")
            return
        }
        try {
            var agent = winner.agent
            if (agent == null) {
                // An agent is created only when the unit has none; the next call binds it to the
                // unit and this manager in both cases.
                agent = winner.initAgent()
            }
            winner.initAgent(agent, this)
            // The listener is set before the status check, so a load that is already running
            // reports to onLoaded or onFailedToLoad.
            agent.loadListener = this
            when (agent.currStatus) {
                // Waiting status
                2 -> {
                    logWithNetwork("Wait of Ad content loaded", winner.network, true)
                }

                else -> {
                    // An already cached agent completes synchronously through onLoaded, and no
                    // timeout is scheduled.
                    if (agent.isAdCached) {
                        logWithNetwork("Ready to present Ad content", winner.network, true)
                        onLoaded(agent)
                        return
                    }
                    // The only step taken on this path is scheduling the timeout job with the
                    // agent.
                    logWithNetwork("Begin load Ad content", winner.network, true)
                    // Set Timeout for AdContent loading
                    timer.schedule(agent, 5)
                }
            }
        } catch (e: Throwable) {
            // Any exception cancels the timer, marks the unit failed, reports it and moves the
            // controller on to its next request.
            logWarningFor("Load content failed: $e", winner.network)
            timer.cancel()
            winner.onRequestFailed(360000, 3)
            controller.reportUnit(winner)
            controller.requestNext()
        }
    }

    /** Find unit with target agent else return *null*  */
    fun findUnitByAgent(agent: MediationAgent): BiddingUnit? {
        // Agents are compared with ==, so the agent's equals decides, and the first matching unit
        // is returned.
        for (item in bidItems) {
            if (item.agent == agent) {
                return item
            }
        }
        return null
    }

    fun attach(controller: BiddingController) {
        // Later callbacks and log prefixes go to the newly attached controller.
        this.weakController = WeakReference(controller)
        if (isIdle) {
            // Begin request when idle manager and request is not started
            log("Begin request", false)
            // Take context for loading request
            val context = controller.weakContext?.get()
                ?: ServiceLocator.instance.context
            // The context comes from the controller and falls back to the ServiceLocator's
            // context.
            task = BidRequestTask(this, context)
        } else {
            // Manager already active
            // Check cached units and inform controller about bestBid
            bestCachedUnit?.run {
                // While busy, only the best cached price is pushed and no new task is created.
                controller.updateCpm(cpm, false)
            }
        }
        // Each attach posts the request task
        task?.run {
            CASHandler.post(this)
        }
    }

    fun releaseUnit(unit: BiddingUnit) {
        val agent = unit.agent
        if (agent != null) {
            // The agent is rebound to this manager before the unit drops it; unlike reset, the
            // agent is not disposed here.
            unit.initAgent(agent, this)
        }
        unit.resetBid()
        unit.agent = null
    }

    fun logWarningFor(message: String, network: String) {
        // Warnings are written whether or not logging is enabled.
        Log.w("CAS", buildLogMessage(message, network))
    }

    /**
     * The ERROR deprecation level stops callers from compiling against this method.
     */
    @Deprecated("Migrate to changeBidStatus()", level = DeprecationLevel.ERROR)
    override fun bindAgent(agent: MediationAgent) {
        // Nothing to do
    }

    override fun onLoaded(agent: MediationAgent) {
        logWithNetwork("Winner content loaded", agent.network, false)
        // Stop timer
        timer.cancel()
        // Drop agent load status, agent must be ready to show.
        agent.loadListener = null
        //Check controller still exists
        val controller = controller ?: return
        // Find unit for report
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // Every other cached unit gets a loss notice carrying the winner's cpm and network.
            sendLossNotices(unit, AuctionNotice(102, unit.cpm, unit.network))
        }
        controller.onWinnerLoaded()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        logWithNetwork("Winner content failed to load: " + agent.error, agent.network, false)
        // Stop timer
        timer.cancel()
        // Drop agent load listener
        agent.loadListener = null
        //Check controller still exists
        val controller = controller ?: return
        // Find unit for report
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // Check Current status is timeout
            if (agent.currStatus == 4) {
                // Set unit as listener to catch timeout failed
                agent.loadListener = unit
                // The unit becomes the agent's listener before the timeout is raised, so it
                // receives the resulting failure.
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(360000, 3)
            }
            controller.reportUnit(unit)
        }
        // The next request is made even when no unit matches the agent.
        controller.requestNext()
    }

    fun notifyLoss(waterfallPrice: Double, net: String) {
        // No winner is excluded, so every cached unit gets a loss notice with the waterfall price
        // and the given network.
        sendLossNotices(null, AuctionNotice(103, waterfallPrice, net))
    }

    private fun sendLossNotices(winner: BiddingUnit?, notice: AuctionNotice) {
        val logBuilder = StringBuilder("Send Loss notice, clearing price ").append(notice.price)
            .append(":")
        for (unit in bidItems) {
            try {
                // Each send is wrapped in its own try, so one throwing unit does not stop notices
                // to the rest.
                if (unit != winner && unit.isAdCached) {
                    logBuilder.append(" ").append(unit.network)
                    unit.sendLossNotice(notice)
                }
            } catch (e: Throwable) {
                logWarningFor("Send Loss notice failed: $e", unit.network)
            }
        }
        // One verbose line lists every network that was sent a notice.
        log(logBuilder.toString(), true)
    }

    fun reportUnit(unit: BiddingUnit) {
        controller?.reportUnit(unit)
    }

    override fun log(message: String, verbose: Boolean) {
        logWithNetwork(message, null, verbose)
    }

    fun logWithNetwork(message: String, network: String?, verbose: Boolean) {
        // With logging disabled, non-verbose messages still trigger flushLogs, while verbose ones
        // do nothing.
        if (AdsManager.isLogEnabled) {
            val msg = buildLogMessage(message, network)
            if (verbose) {
                Log.v("CAS", msg)
            } else {
                Log.d("CAS", msg)
                AdsManager.flushLogs()
            }
        } else if (!verbose) {
            AdsManager.flushLogs()
        }
    }

    override fun log(message: String) {
        // This overload always logs at warning level, without a network, regardless of the logging
        // flag.
        Log.w("CAS", buildLogMessage(message, null))
    }

    private fun buildLogMessage(message: String, network: String?): String {
        // The prefix is "Detached" once the controller has been collected.
        val name = controller?.debugName ?: "Detached"
        return if (network.isNullOrEmpty()) {
            "$name Bidding | $message"
        } else {
            "$name Bidding | [$network] $message"
        }
    }

}
