/*
 * Runs a mediation waterfall for one ad type over a fixed list of networks, where each slot of
 * agents matches the same position in netData. run walks the slots from currentIndex, creates
 * agents through the network adapters and starts at most one load at a time. A pass pauses while
 * an adapter initializes or a request is in flight, and resumes through onMediationInitialized,
 * onLoaded or onFailedToLoad. When a pass ends, advance lowers priority and restarts from slot 0,
 * so networks with a lower lvl join in, until priority reaches zero and the controller hears that
 * requests are exhausted. The controller is held weakly, and run, bindAgent and onLoaded stop
 * early once it is gone.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import java.lang.ref.WeakReference

internal class WaterfallRequest(
    private val adType: AdType,
    val netData: MutableList<NetworkInfo>,
    private var priority: Int,
    private var weakController: WeakReference<BiddingController>
) : Runnable, MediationInitListener, MediationLogger, AgentLoadListener {

    /**
     * Parallel to netData: slot i holds the agent for netData[i], or null until one is created.
     * Nothing here resizes it, so netData should not change size after construction.
     */
    val agents: Array<MediationAgent?> = arrayOfNulls(netData.size)
    /**
     * Keyed by network name; holds the agent whose request is in flight, so two agents of the same
     * network never load at once.
     */
    private val agentsByNetwork = LinkedHashMap<String, MediationAgent>()
    /**
     * Starts at the end, so the request counts as exhausted and the first startRequests resets it
     * to 0.
     */
    private var currentIndex: Int = netData.size
    private val requestTimer = RequestTimeoutJob()

    val currentController: BiddingController?
        get() = weakController.get()

    val isExhausted: Boolean
        get() = currentIndex >= agents.size

    /**
     * Each advance lowers priority by one. For example, a start priority of 2 gives passes over
     * lvl >= 2, then >= 1, then >= 0, and then the requests are exhausted.
     */
    val hasLevelsLeft: Boolean
        get() = priority > 0

    private fun logWaterfall() {
        if (AdsManager.isLogEnabled) {
            val controller = currentController ?: return
            if(agents.isEmpty()) return

            val builder = StringBuilder(controller.debugName)
            builder.append(" Waterfall:")
            for (agent in agents) {
                if (agent == null) {
                    builder.append('.')
                } else {
                    // Writes one character per slot, so the log line lines up with netData
                    // positions; '.' marks a slot with no agent yet.
                    val icon = when (agent.currStatus) {
                        0 -> if (agent.isAdCached()) '+' else '*'
                        1, 6 -> '_'
                        2 -> '~'
                        3 -> '-'
                        4 -> 'T'
                        7, 8 -> '>'
                        else -> '?'
                    }
                    builder.append(icon)
                }
            }
            Log.v(TAG, builder.toString())
        }
    }

    private fun skipRemaining() {
        currentIndex = agents.size
    }

    // #region Agent Logger
    private fun formatLog(message: String): String {
        return (currentController?.debugName ?: "Detached") + " Waterfall | " + message
    }

    /**
     * Non-verbose messages flush the manager's logs even when logging is disabled.
     */
    override fun log(message: String, verbose: Boolean) {
        if (AdsManager.isLogEnabled) {
            val msg = formatLog(message)
            if (verbose) {
                Log.v(TAG, msg)
            } else {
                Log.d(TAG, msg)
                AdsManager.flushLogs()
            }
        } else if (!verbose) {
            AdsManager.flushLogs()
        }
    }

    override fun log(message: String) {
        Log.w(TAG, formatLog(message))
    }

    override fun getContext(): Context? {
        return currentController?.weakContext?.get()
    }

    // #region Agent Listener
    override fun bindAgent(agent: MediationAgent) {
        val controller = currentController ?: return
        controller.onAgentUpdated(agent)
        // Statuses 7 and 8 also count as the agent closing, as in the waterfall log where both
        // show as '>'.
        if (agent.currStatus == 7 || agent.currStatus == 8) {
            controller.onAgentClosed()
        }
    }

    /**
     * Returns the first price in slot order that is below winnerPrice: an existing agent's cpm
     * unless its status is 3, or the config eCPM for an empty slot. For example, with winnerPrice
     * 2.0 and agent cpms 3.0 then 1.5, it returns 1.5. When nothing qualifies it returns -5.0.
     */
    fun findCpmBelow(winnerPrice: Double): Double {
        for ((i, agent) in agents.withIndex()) {
            if (agent != null) {
                if (agent.currStatus != 3 && agent.cpm < winnerPrice) {
                    return agent.cpm
                }
            } else if (i < netData.size) {
                val cpm = getConfigEcpm(netData[i])
                if (cpm > 0.0 && cpm < winnerPrice) {
                    return cpm
                }
            }
        }
        return -5.0
    }

    /**
     * Returns the first cached agent in slot order. Without a network connection, only an agent
     * that allows showing offline is returned; the others are logged and skipped.
     */
    fun getReadyAgent(): MediationAgent? {
        val networkConnected = CASHandler.isNetworkConnected()
        for (agent in agents) {
            if (agent != null && agent.isAdCached()) {
                if (networkConnected || agent.isShowWithoutNetwork()) {
                    return agent
                }
                agent.log("Ready but show are not allowed without network connection")
            }
        }
        return null
    }

    /**
     * True means the slot is busy or already satisfied, and run must wait for a load callback.
     * False means run should move on to the next slot.
     */
    private fun requestAgent(agent: MediationAgent): Boolean {
        // Status 2 returns true without starting new work.
        if (agent.currStatus == 2) return true
        if (!agent.isRequestAllowed()) return false

        try {
            when {
                agent.contentListener != null -> {
                    agent.error = "Agent still visible"
                    bindAgent(agent)
                    return false
                }
                agent.isAdCached() -> {
                    agent.onRequestSuccess()
                    return true
                }
                else -> {
                    // Before a new load starts, the network must be free in agentsByNetwork.
                    // Otherwise this agent fails with an error and the pass moves on.
                    val net = netData[agent.index].net
                    // Try to find if agent in same network already running
                    val another = agentsByNetwork[net]
                    if (another != null && another != agent) {
                        agent.error = "Another is already processed"
                        bindAgent(agent)
                        return false
                    }

                    agent.error = ""
                    agent.log("Begin request", true)
                    agentsByNetwork[net] = agent
                    // Schedule request timeout
                    requestTimer.schedule(agent, 5)
                    bindAgent(agent)
                    return true
                }
            }
        } catch (throwable: Throwable) {
            // A throwing request marks the agent failed, disposes its ad and frees its network, so
            // a later pass can use the network again.
            val message = adType.name + "\t[" + agent.network + "] request error: "
            Log.e(TAG, "Catch " + message + ":" + throwable.javaClass.name, throwable)
            agent.error = throwable.toString()
            agent.onRequestFailed(AdsGlobal.RETRY_DELAY, 3)
            agent.safeDisposeAd()
            removeFromRequests(agent)
            bindAgent(agent)
            return false
        }
    }

    /**
     * When the loaded agent sits at or before currentIndex during a running pass, the rest of the
     * pass is dropped and advance runs. Otherwise the pass had already ended, and the controller
     * is told about the success directly.
     */
    override fun onLoaded(agent: MediationAgent) {
        removeFromRequests(agent)
        if (requestTimer.isFor(agent)) requestTimer.cancel()

        val controller = currentController ?: return
        // Update controller about last value
        controller.updateCpm(agent.cpm, true)
        if (currentIndex < agents.size && currentIndex >= agent.index) {
            // No need wait more
            skipRemaining()
            advance(controller)
        } else {
            controller.onLoadSuccess()
        }
    }

    /**
     * A failure for an agent the timer no longer tracks only frees its network. Otherwise run
     * resumes at currentIndex, which still points at this agent's slot, and requestAgent decides
     * whether it is tried again or passed over.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        removeFromRequests(agent)
        if (requestTimer.isFor(agent)) {
            requestTimer.cancel()
            // Try next in waterfall
            run()
        }
    }
    // #endregion

    // #region Initialize networks
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    /**
     * Rebuilds the agent in the slot given by agent.index and overwrites whatever that slot holds.
     */
    fun tryFreeAgent(agent: MediationAgent) {
        val index = agent.index
        if (index > -1 && index < netData.size) {
            val network = netData[index]
            val adapter = AdsManager.getAdapter(network.net)
            if (adapter != null) {
                createAgent(index, adapter, network)
            } else {
                log("Try Free agent but Network Adapter not found.")
            }
        } else {
            log("Try Free agent with invalid index: $index")
        }
    }

    /**
     * Looks up the network's position in config.providers and reads the same position in the ad
     * type's eCPM array. For example, providers [A, B] with bEcpm [2.5, 1.0] give 1.0 for B.
     * Returns -1.0 when there is no config, no entry or no position.
     */
    private fun getConfigEcpm(info: NetworkInfo): Double {
        currentController?.configProvider?.config?.let {
            val configEcpm = when(adType) {
                AdType.Banner -> it.bEcpm
                AdType.Interstitial -> it.iEcpm
                AdType.Rewarded -> it.rEcpm
            }
            if (configEcpm.isNotEmpty()) {
                val pos = it.providers.indexOf(info)
                if (pos > -1 && pos < configEcpm.size) {
                    return configEcpm[pos].toDouble()
                }
            }
        }
        return -1.0
    }

    /**
     * An ActivityNotFoundException stores null in the slot, so a later pass tries to create the
     * agent again. Any other throwable stores an ErrorAgent with code 6, which run never requests.
     */
    private fun createAgent(index: Int, adapter: MediationAdapter, netInfo: NetworkInfo): MediationAgent? {
        return try {
            val agent = when (adType) {
                AdType.Banner -> createBannerAgent(adapter, netInfo)
                AdType.Interstitial -> adapter.initInterstitial(netInfo)
                AdType.Rewarded -> adapter.initRewarded(netInfo)
            }
            agent.index = index
            agent.loadListener = this
            agent.log("Agent created", true)
            agent
        } catch (e: ActivityNotFoundException) {
            // Activity not available yet, agent creation is delayed
            log("${netInfo.net} Init Agent delayed: $e", false)
            null
        } catch (throwable: Throwable) {
            // have issue with Network or adapter
            log(netInfo.net + " Invalid configuration: " + throwable.localizedMessage)
            ErrorAgent(index, 6, throwable.localizedMessage.orEmpty()).also {
                it.loadCode = 6
            }
        }.also {
            // Runs for every outcome, so the slot always reflects the last creation attempt.
            agents[index] = it
            it?.initManager(adType, this, getConfigEcpm(netInfo), netInfo)
            if (it != null) bindAgent(it)
        }
    }

    private fun createBannerAgent(
        adapter: MediationAdapter,
        netInfo: NetworkInfo
    ): MediationBannerAgent {
        // The cast requires a BannerController whenever adType is Banner.
        val controller = currentController as BannerController
        return try {
            // Try to call new api first
            adapter.initBanner(netInfo, controller.adSize)
        } catch (t: Throwable) {
            try {
                // Try to call old api
                adapter.initBanner(netInfo)
            } catch (notImplemented: NotImplementedError) {
                // Only a NotImplementedError from the one-argument call brings back the first
                // error. Other errors from that call propagate as they are.
                throw t // Rethrow first exception if old api not implemented
            }
        }.also {
            it.size = controller.adSize
        }
    }

    /**
     * When a pass is still in progress, this does not reset it; the controller only gets the cpm
     * of a cached agent before the pass continues on the handler.
     */
    fun startRequests(controller: BiddingController) {
        this.weakController = WeakReference(controller)
        if (isExhausted) {
            currentIndex = 0
            log("Begin request with priority $priority", false)
        } else {
            val ready = getReadyAgent()
            if (ready != null) {
                controller.updateCpm(ready.cpm, false)
            }
        }
        CASHandler.post(this)
    }
    // #endregion

    override fun run() {
        val controller = currentController ?: return
        // When validateOrPost returns false, this pass stops here without changing currentIndex.
        if (!CASHandler.validateOrPost(this)) {
            log("Request was postponed.", true)
            return
        }

        while (currentIndex < agents.size) {
            val i = currentIndex
            val network = netData[i]
            // Check current network passed checks
            if (network.lvl < priority) {
                // Skip networks below priority
                currentIndex += 1
                continue
            }

            // Check if agent exist
            var agent = agents[i]
            if (agent == null) {
                // Check network SDK is Initialized
                val adapter = AdsManager.getAdapter(network.net)
                if (adapter != null) {
                    val state = adapter.state
                    // Adapter state 0 creates the agent now. States 1 and 2 subscribe this request
                    // and leave run, so the same slot is retried when onMediationInitialized calls
                    // run.
                    if (state == 0) {
                        agent = createAgent(i, adapter, network)
                    } else if (state == 1) {
                        // Initialize SDK and wait callback
                        adapter.subscribeOnInit(this)
                        adapter.initialize()
                        // Exit from waterfall and wait init
                        return
                    } else if (state == 2) {
                        // Wait for initialization
                        adapter.subscribeOnInit(this)
                        // Exit from waterfall and wait init
                        return
                    }
                } else {
                    // No adapter for this network
                    ErrorAgent(i, 5, "Adapter not found").also {
                        it.initManager(adType, this, -1.0, network)
                        agents[i] = it
                        bindAgent(it)
                    }
                }
            }

            // Try load exist agent
            if (agent != null && agent !is ErrorAgent) {
                // A priced agent below a positive floor abandons the whole rest of the pass, not
                // only this slot.
                val floor = controller.floorCpm
                if (floor > 0.0 && agent.cpm < floor) {
                    log("Skipped with floor $floor", false)
                    // Current Ad Cpm below floor skip waterfall
                    skipRemaining()
                    break
                }
                if (requestAgent(agent)) {
                    // Agent request started.
                    return
                }
            }
            currentIndex += 1
        }

        // Reached once currentIndex passes the last slot, whether by the loop ending or by the
        // floor check.
        advance(controller)
    }

    /**
     * Removes the entry only when it still maps to this agent, so a newer agent of the same
     * network keeps its place.
     */
    private fun removeFromRequests(agent: MediationAgent) {
        if (agentsByNetwork.isNotEmpty()) {
            val net = netData[agent.index].net
            val another = agentsByNetwork[net]
            if (another == agent) {
                agentsByNetwork.remove(net)
            }
        }
    }

    /**
     * Before the next pass starts with lower priority, a cached agent is reported to the
     * controller. startRequests then restarts from slot 0, because currentIndex is at the end.
     */
    private fun advance(controller: BiddingController) {
        logWaterfall()
        // Check if can loop waterfall again
        if (hasLevelsLeft) {
            priority -= 1
            if (getReadyAgent() != null) {
                controller.onLoadSuccess()
            }
            startRequests(controller)
        } else {
            controller.onRequestsExhausted()
        }
    }

    /**
     * Empties every slot, frees every network's request and marks the request exhausted, so the
     * next startRequests starts at slot 0 and creates new agents.
     */
    fun disposeAgents() {
        requestTimer.cancel()
        for (i in agents.indices) {
            agents[i]?.let {
                it.safeDisposeAd()
                it.loadListener = null
                it.manager = null
                agents[i] = null
            }
        }
        agentsByNetwork.clear()
        skipRemaining()
    }

    companion object {
        private const val TAG = "CAS"
    }
}
