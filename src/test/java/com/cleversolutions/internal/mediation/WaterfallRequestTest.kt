/*
 * Checks the waterfall: networks are requested one agent per slot until one fills, highest eCPM
 * first, with higher levels in earlier passes. Each test loads through the manager or drives a
 * controller's waterfall directly, then advances the looper with idle. It then reads each slot's
 * currStatus.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import com.cleversolutions.adapters.ChartboostAdapter
import com.cleversolutions.adapters.GoogleAdsAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterfallRequestTest {

    /**
     * A slot with no agent, or one that is not an AdsGlobal, reads null.
     */
    private fun statuses(agents: Array<*>) =
        agents.map { (it as? AdsGlobal)?.currStatus }

    @Test
    fun loadsHighestEcpmFirstAndStopsAtTheFirstFill() {
        // The list order differs from the eCPM order, so the slots follow eCPM, not the list.
        val manager = managerOf(net("Unity") to 1.0, net("AdMob", "nofill") to 3.0, net("Facebook") to 2.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        assertTrue(manager.isAdReady(AdType.Interstitial))
        // Slots run AdMob, Facebook, Unity; Unity is never reached.
        assertEquals(listOf(3, 0, null), statuses(manager.getController(AdType.Interstitial).waterfall.agents))
    }

    @Test
    fun silentNetworkTimesOutAfterTwoSecondsAndTheNextIsTried() {
        val manager = managerOf(net("AdMob", "silent") to 3.0, net("Facebook") to 1.0)
        manager.loadAd(AdType.Interstitial)
        // AdMob never answers. At 1999 ms nothing is ready; at 2000 ms its agent gets status 4,
        // and Facebook, asked next, fills within the same idle.
        idle(1999)
        assertFalse(manager.isAdReady(AdType.Interstitial))
        idle(1)
        assertEquals(listOf(4, 0), statuses(manager.getController(AdType.Interstitial).waterfall.agents))
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun asyncAdapterStartsOnceAndTheWaterfallsGoOn() {
        // Chartboost is used by this test alone, so its adapter has not started yet.
        val manager = managerOf(net("Chartboost") to 1.0)
        // Both ad types load before the looper runs, so both waterfalls reach the adapter before
        // its start completes. Yet startSdk runs only once.
        manager.loadAd(AdType.Interstitial)
        manager.loadAd(AdType.Rewarded)
        idle()
        assertEquals(1, (AdsManager.getAdapter("Chartboost") as ChartboostAdapter).starts)
        assertTrue(manager.isAdReady(AdType.Interstitial))
        assertTrue(manager.isAdReady(AdType.Rewarded))
    }

    @Test
    fun missingOrBrokenNetworksDoNotStopThePass() {
        // No adapter for Nowhere and a throwing agent constructor for AdMob each leave an
        // ErrorAgent, with status 5 and 6. Facebook's throwing request leaves status 3, and Unity
        // still fills.
        val manager = managerOf(
            net("Nowhere") to 4.0, net("AdMob", "throw") to 3.0,
            net("Facebook", "throwRequest") to 2.0, net("Unity") to 1.0
        )
        manager.loadAd(AdType.Rewarded)
        idle()
        val agents = manager.getController(AdType.Rewarded).waterfall.agents
        assertEquals(listOf(5, 6, 3, 0), statuses(agents))
        assertTrue(agents[0] is ErrorAgent && agents[1] is ErrorAgent)
        assertTrue(manager.isAdReady(AdType.Rewarded))
    }

    @Test
    fun requestThatThrowsEndsThePassOnceWithNoFill() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = managerOf(net("Facebook", "throwRequest") to 2.0)
        val container = AdsManager(activity, AdSize(320, 50))
        val heard = Heard()
        container.manager = manager
        container.adListener = heard
        container.tryLoadAd()
        idle()
        // A banner request that throws ends the pass with exactly one failure event, code 3.
        assertEquals(listOf("failed 3"), heard.events)
        assertFalse(manager.isAdReady(AdType.Banner))
    }

    @Test
    fun higherLevelIsTriedInAnEarlierPass() {
        // Facebook, at level 1, is asked in an earlier pass despite its lower 1.0 eCPM, and both
        // agents end with status 0.
        val manager = managerOf(net("AdMob") to 3.0, net("Facebook", lvl = 1) to 1.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        // Without levels AdMob would fill first and Facebook never be asked.
        assertEquals(listOf(0, 0), statuses(manager.getController(AdType.Interstitial).waterfall.agents))
    }

    @Test
    fun priceInHandSkipsCheaperNetworks() {
        val manager = managerOf(net("AdMob", "nofill") to 3.0, net("Facebook") to 2.0)
        val controller = manager.getController(AdType.Interstitial)
        // With 2.5 already in hand, AdMob at 3.0 is still requested and gives no fill. Facebook at
        // 2.0 is skipped and keeps status 1, so nothing is ready.
        controller.updateCpm(2.5, false)
        controller.requestNext()
        idle()
        assertEquals(listOf(3, 1), statuses(controller.waterfall.agents))
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun onlyOneAgentOfANetworkRequestsAtATime() {
        val manager = managerOf(net("AdMob", "silent") to 3.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        val controller = manager.getController(AdType.Interstitial)
        val waterfall = controller.waterfall
        // tryFreeAgent puts a new AdMob agent in slot 0 while the first agent's request is still
        // pending. The new one is refused with that error text and keeps status 1.
        waterfall.tryFreeAgent(waterfall.agents[0]!!)
        val second = waterfall.agents[0]!!
        waterfall.startRequests(controller)
        idle()
        assertEquals("Another is already processed", second.error)
        assertEquals(1, second.currStatus)
        // Disposed while AdMob's request is in flight: its new agent may request.
        waterfall.disposeAgents()
        waterfall.startRequests(controller)
        idle()
        assertEquals(2, (waterfall.agents[0] as AdsGlobal).currStatus)
    }

    @Test
    fun adapterResultLoadsAdaptersByName() {
        // createResult finds an adapter class by name. An unknown name gives no adapter and counts
        // as SDK not found; an empty name counts as not supported. mapNetworkName turns AdMob into
        // GoogleAds, passes unknown names through and gives null for MAX. An unknown name has an
        // empty short name.
        assertTrue(AdapterResult.createResult("GoogleAds").adapter is GoogleAdsAdapter)
        val missing = AdapterResult.createResult("Nowhere")
        assertTrue(missing.isSdkNotFound && !missing.isNotSupported)
        assertNull(missing.adapter)
        assertTrue(AdapterResult.createResult("").isNotSupported)
        assertEquals("GoogleAds", AdapterResult.mapNetworkName("AdMob"))
        assertEquals("Nowhere", AdapterResult.mapNetworkName("Nowhere"))
        assertNull(AdapterResult.mapNetworkName("MAX"))
        assertEquals("AM", AdapterResult.getNetworkShortName("AdMob"))
        assertEquals("", AdapterResult.getNetworkShortName("Nowhere"))
    }
}
