/*
 * One process-wide holder of the context that the connectivity check reads.
 */
package com.cleversolutions.internal

import android.content.Context

class ServiceLocator {
    /** The application context, stored by the first MediationManager. */
    var context: Context? = null

    companion object {
        val instance = ServiceLocator()
    }
}
