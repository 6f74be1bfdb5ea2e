/*
 * Contract for a logger that supplies a context, writes plain or verbose messages and binds
 * agents.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent

interface MediationLogger {

    fun getContext(): Context?

    fun log(message: String)

    fun log(message: String, verbose: Boolean = false)

    fun bindAgent(agent: MediationAgent)

}
