/*
 * Builds managers for the mediation tests from network and eCPM pairs, and drives the main looper
 * clock that every stub answer waits on. It also logs container events. Heard instances can share
 * one list, so the order of events across several containers shows.
 */
package com.cleversolutions.internal.mediation

import android.os.Looper
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.AdsInternalConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** A network of the stand-in adapters in stubs/, acting as [settings] say. */
fun net(name: String, settings: String = "", lvl: Int = 0) = NetworkInfo(name, lvl, settings)

/** A manager whose networks have the given eCPM for every ad type. */
fun managerOf(vararg nets: Pair<NetworkInfo, Double>): MediationManager =
    MediationManager(RuntimeEnvironment.getApplication(), "test", configOf(*nets))

fun configOf(vararg nets: Pair<NetworkInfo, Double>): AdsInternalConfig {
    // One array, in the order of nets, is passed three times, so every ad type gets the same
    // eCPMs.
    val ecpm = nets.map { it.second }.toDoubleArray()
    return AdsInternalConfig(nets.map { it.first }, ecpm, ecpm, ecpm)
}

/** Runs what the main looper has now, then [millis] more of its clock. */
fun idle(millis: Long = 0) {
    // Running due tasks first means idle() with no delay still delivers answers the stubs posted
    // for now.
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
}

/** Records what a container hears, after its [name]. */
class Heard(private val name: String = "", val events: MutableList<String> = ArrayList()) : AdViewListener {
    override fun onAdLoaded() {
        events.add(name + "loaded")
    }

    override fun onAdFailed(error: AdError) {
        events.add(name + "failed ${error.code}")
    }
}
