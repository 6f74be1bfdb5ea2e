/*
 * A banner agent holding its view and a size that must be set before use.
 */
package com.cleversolutions.ads.mediation

import android.view.View
import com.cleversolutions.ads.AdSize

abstract class MediationBannerAgent : MediationAgent() {

    /** The loaded banner, shown by the container. */
    var view: View? = null

    lateinit var size: AdSize
}
