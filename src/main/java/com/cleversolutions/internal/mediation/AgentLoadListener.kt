/*
 * Callback told when a mediation agent loads or fails to load.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

interface AgentLoadListener {

    fun onLoaded(agent: MediationAgent)

    fun onFailedToLoad(agent: MediationAgent)

}
