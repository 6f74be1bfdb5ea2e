/*
 * Ties a ready agent to its controller and the container's listener until the container is done
 * with it.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.BiddingController

/**
 * The loaded ad a container shows.
 */
internal class ReadyAdContent(
    val agent: MediationAgent,
    val controller: BiddingController,
    val callback: AdViewListener?
) {
    /** The container is done with it: the agent drops its ad and reports itself closed. */
    fun markUsed() {
        agent.contentListener = null
        agent.safeDisposeAd()
        // Closed after the dispose, so the logger bound next sees status 8.
        agent.currStatus = 8
        agent.manager?.bindAgent(agent)
    }
}
