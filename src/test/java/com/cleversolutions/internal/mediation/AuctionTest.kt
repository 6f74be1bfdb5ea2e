/*
 * Checks the interstitial auction: each test builds a manager from networks whose settings words
 * set how the stubs bid and load, then calls loadAd and advances the main looper with idle. It
 * then reads the win prices and loss notices a StandInBid recorded, and what the controller hands
 * out. Stub answers arrive on later looper turns, so every assert follows an idle call, and idle
 * times add up from the load.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.adapters.StandInBid
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AuctionTest {

    /**
     * Finds the interstitial auction's bidding unit for a network; throws if there is no auction
     * or no unit of that name.
     */
    private fun MediationManager.bid(net: String) =
        getController(AdType.Interstitial).auction!!.bidItems.first { it.network == net } as StandInBid

    @Test
    fun bestBidWinsAtTheClearingPriceAndTheOthersLose() {
        // AdMob bids 3.0, Facebook 2.0, and Unity is waterfall-only at 1.0. The winner pays the
        // runner-up's 2.0, and Facebook's loss notice carries code 102 and the winning 3.0.
        val manager = managerOf(net("AdMob", "bid=3.0") to 0.0, net("Facebook", "bid=2.0") to 0.0, net("Unity") to 1.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        assertTrue(manager.isAdReady(AdType.Interstitial))
        assertEquals(listOf(2.0), manager.bid("AdMob").winPrices)
        val loss = manager.bid("Facebook").lossNotices.single()
        assertEquals(102 to 3.0, loss.code to loss.price)
        assertEquals("AdMob", manager.getController(AdType.Interstitial).takeAgent(false)!!.network)
    }

    @Test
    fun loneBidClearsAtEightyPercentWithNoWaterfall() {
        // With no rival bid and no waterfall network the price is 80% of the bid: 2.0 × 0.8 = 1.6.
        val manager = managerOf(net("AdMob", "bid=2.0") to 0.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        assertEquals(1.6, manager.bid("AdMob").winPrices.single(), 1e-9)
    }

    @Test
    fun readyWaterfallThatPaysMoreBeatsTheBids() {
        // AdMob's 1.0 bid only lands at 3 s, after Unity's 2.0 fill. So AdMob gets loss code 103,
        // naming Unity and its price, and no win notice.
        val manager = managerOf(net("AdMob", "bid=1.0 late") to 0.0, net("Unity") to 2.0)
        manager.loadAd(AdType.Interstitial)
        idle(3000)
        val loss = manager.bid("AdMob").lossNotices.single()
        assertEquals(Triple(103, 2.0, "Unity"), Triple(loss.code, loss.price, loss.net))
        assertTrue(manager.bid("AdMob").winPrices.isEmpty())
        assertEquals("Unity", manager.getController(AdType.Interstitial).takeAgent(true)!!.network)
    }

    @Test
    fun failedBidIsLoggedAndDoesNotHoldUpTheOthers() {
        // debugMode is shared, so it is turned off again before any assert can fail, and later
        // tests start without it.
        MediationSettings.debugMode = true
        val manager = managerOf(net("AdMob", "bid=none") to 0.0, net("Facebook", "bid=2.0") to 0.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        MediationSettings.debugMode = false
        assertTrue(ShadowLog.getLogsForTag("CAS").any { "[AdMob] Bid failed: No bid Code:204" in it.msg })
        assertEquals(3, manager.bid("AdMob").currStatus)
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun winnerThatFailsToLoadIsBlockedSixMinutesAndTheNextBidWins() {
        val manager = managerOf(net("AdMob", "bid=3.0 nofill") to 0.0, net("Facebook", "bid=2.0") to 0.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        val failed = manager.bid("AdMob")
        assertEquals(3, failed.currStatus)
        assertFalse(failed.isAdCached)
        assertEquals("Facebook", manager.getController(AdType.Interstitial).takeAgent(false)!!.network)
        // The block runs from the failure at clock 0: at 359 999 ms requests are still refused,
        // and at 360 000 ms, six minutes, they are allowed.
        idle(359999)
        assertFalse(failed.isRequestAllowed())
        idle(1)
        assertTrue(failed.isRequestAllowed())
    }

    @Test
    fun winnerThatLoadsLateIsTimedOutThenKept() {
        val manager = managerOf(net("AdMob", "bid=3.0 late") to 0.0)
        manager.loadAd(AdType.Interstitial)
        // The bid lands at 3 s, the win notice starts the load, which times out at 5 s.
        idle(5000)
        assertFalse(manager.isAdReady(AdType.Interstitial))
        assertEquals(4, manager.bid("AdMob").currStatus)
        // The load started by the win notice answers 3 s after the bid, at 6 s. So this fill comes
        // after the timeout, yet it is kept.
        idle(1000)
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun takeAgentHandsOutTheBetterAdAndFreesItsPlace() {
        val manager = managerOf(net("AdMob", "bid=3.0") to 0.0, net("Unity") to 1.0)
        manager.loadAd(AdType.Interstitial)
        idle()
        val controller = manager.getController(AdType.Interstitial)
        val unit = manager.bid("AdMob")
        val winner = unit.agent
        assertSame(winner, controller.takeAgent(true))
        assertFalse(unit.isAdCached)
        // The second take falls back to Unity, and its waterfall slot then holds a new agent with
        // status 1 instead of staying empty.
        val waterfallAgent = controller.takeAgent(true)
        assertEquals("Unity", waterfallAgent!!.network)
        assertNotNull(controller.waterfall.agents[0])
        assertEquals(1, controller.waterfall.agents[0]!!.currStatus)
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }
}
