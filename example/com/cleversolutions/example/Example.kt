/*
 * Runs the mediation end to end under Robolectric. It builds an activity and gives a manager three
 * networks, ranked 3, 2, 1 for banners and interstitials and none for rewarded. It loads an
 * interstitial and a banner container, then drains the main looper so every posted callback runs
 * before the results are printed.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.mediation.AdsManager
import com.cleversolutions.internal.mediation.MediationSettings
import com.cleversolutions.internal.mediation.NetworkInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The app's part, run under Robolectric: `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Turns on the controllers' info logs, and ShadowLog sends Log output to standard out.
        MediationSettings.debugMode = true
        ShadowLog.stream = System.out

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Networks of the stand-in adapters in stubs/: AdMob does not fill, Facebook and Unity do.
        val config = AdsInternalConfig(
            listOf(
                NetworkInfo("AdMob", 0, "nofill"),
                NetworkInfo("Facebook", 0, "fill"),
                NetworkInfo("Unity", 0, "fill")
            ),
            bEcpm = doubleArrayOf(3.0, 2.0, 1.0),
            iEcpm = doubleArrayOf(3.0, 2.0, 1.0),
            rEcpm = doubleArrayOf()
        )
        val manager = MediationManager(activity, "demo", config)
        manager.loadAd(AdType.Interstitial)

        // The manager must be set before tryLoadAd; without it no banner controller is found and
        // the load silently does nothing.
        val container = AdsManager(activity, AdSize(320, 50))
        container.manager = manager
        container.adListener = object : AdViewListener {
            override fun onAdLoaded() = println("Banner loaded")
            override fun onAdFailed(error: AdError) = println("Banner failed: $error")
        }
        activity.setContentView(container)
        container.tryLoadAd()

        // Runs the main-looper posts, which carry every load listener callback.
        shadowOf(Looper.getMainLooper()).idle()

        println("Interstitial ready: " + manager.isAdReady(AdType.Interstitial))
        // Only a TextView child is printed; no child or another view type prints nothing.
        val shown = container.getChildAt(0) as? TextView
        println("Container shows: " + (shown?.text ?: "nothing"))
    }
}
