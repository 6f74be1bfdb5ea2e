/*
 * A banner agent built ready: a TextView with the app's headline, priced 0 under network LastPage,
 * that opens its destination URL on click.
 */
package com.cleversolutions.lastpagead

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.NetworkInfo

/**
 * The app's own banner, ready at once: its headline, opening its destination when clicked.
 */
class LastPageBannerAd(
    context: Context,
    private val content: LastPageAdContent,
    waterfall: MediationLogger,
    size: AdSize
) : MediationBannerAgent() {

    init {
        this.size = size
        initManager(AdType.Banner, waterfall, 0.0, NetworkInfo("LastPage", 0, ""))
        // Set after initManager, so the agent is loaded without any request.
        currStatus = 0
        view = TextView(context).apply {
            text = content.headline
            setOnClickListener { openDestination(it.context) }
        }
    }

    private fun openDestination(context: Context) {
        log("Clicked, open " + content.destinationURL)
        try {
            // NEW_TASK lets a context that is not an activity start one.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            warning("No activity to open " + content.destinationURL)
        }
    }

    override fun requestAd() {
        // Succeeds at once, moving status from 2 back to 0.
        onRequestSuccess()
    }

    override fun disposeAd() {
        // Only the reference goes; the container keeps the view until its next banner.
        view = null
    }
}
