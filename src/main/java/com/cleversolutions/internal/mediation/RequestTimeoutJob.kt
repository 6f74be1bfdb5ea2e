/*
 * Posts a delayed timeout for an AdsGlobal unit held by weak reference. The job counts as active
 * while the unit is alive. When it runs, it calls onRequestTimeout once; cancel drops the unit and
 * removes the pending callback.
 */
package com.cleversolutions.internal.mediation

import android.os.Handler
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.PriceFormat
import java.lang.ref.WeakReference

open class RequestTimeoutJob : CASJob {

    private var unitRef: WeakReference<AdsGlobal>? = null
    private var handler: Handler? = null

    override fun isActive(): Boolean {
        return unitRef?.get() != null
    }

    override fun getThread(): Handler? = handler

    override fun setThread(handler: Handler?) {
        this.handler = handler
    }

    override fun cancel() {
        unitRef = null
        thread?.removeCallbacks(this)
        thread = null
    }

    override fun run() {
        // References are cleared before and after the call, so a repeated run does nothing.
        thread = null
        unitRef?.get()?.onRequestTimeout()
        unitRef = null
    }

    open fun schedule(unit: AdsGlobal, timeDivider: Long) {
        unit.beginRequest()
        unitRef = WeakReference(unit)
        // The delay is requestTimeout() divided by timeDivider, so a divider of 2 halves it.
        CASHandler.post(PriceFormat.requestTimeout() / timeDivider, this)
    }

    fun isFor(unit: AdsGlobal): Boolean {
        val timeUnit = unitRef?.get()
        // Also true when no unit is bound or the bound unit was collected.
        return timeUnit === null || timeUnit == unit
    }

}
