/*
 * Checks how banner containers get filled: each test puts an AdsManager view on a Robolectric
 * activity with a size and a manager, records its listener's events with Heard, calls tryLoadAd
 * and advances the main looper with idle. A waiting container is held by the banner controller for
 * its size. Changes of size, enabled state or config therefore move or retry it. What it shows is
 * read from its first child view.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationBannerAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerControllerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val small = AdSize(320, 50)
    private val large = AdSize(728, 90)

    private fun container(manager: MediationManager, size: AdSize = small, heard: Heard = Heard()) =
        AdsManager(activity, size).also {
            it.manager = manager
            it.adListener = heard
        }

    /**
     * The stubs' banners and the last-page content both show as a TextView, so their text tells
     * which fill the container holds. Gives null if the first child is missing or of another type.
     */
    private fun shownText(container: AdsManager) = (container.getChildAt(0) as? TextView)?.text?.toString()

    @Test
    fun networkBannerFillsTheContainer() {
        val heard = Heard()
        // AdMob at 2.0 is tried first and gives no fill. Yet the listener only hears the one load
        // from Facebook, whose banner text the container then shows.
        val container = container(managerOf(net("AdMob", "nofill") to 2.0, net("Facebook") to 1.0), heard = heard)
        activity.setContentView(container)
        container.tryLoadAd()
        idle()
        assertEquals(listOf("loaded"), heard.events)
        assertEquals("Facebook banner", shownText(container))
        assertTrue(container.isAdReady)
    }

    @Test
    fun waitingContainersAreFilledNewestFirstEachBySizeController() {
        val manager = managerOf(net("AdMob") to 1.0)
        val order = ArrayList<String>()
        val first = container(manager, heard = Heard("first ", order))
        val second = container(manager, heard = Heard("second ", order))
        // A large container is served by a separate controller, so it fills apart from the two
        // small ones waiting together.
        val other = container(manager, large)
        first.tryLoadAd()
        second.tryLoadAd()
        other.tryLoadAd()
        idle()
        assertEquals(listOf("second loaded", "first loaded"), order)
        assertTrue(other.isAdReady)
    }

    @Test
    fun disabledBannersAnswer1002AndEnablingLoadsTheQueue() {
        val manager = managerOf(net("AdMob") to 1.0)
        manager.setEnabled(AdType.Banner, false)
        val heard = Heard()
        val container = container(manager, heard = heard)
        container.tryLoadAd()
        idle()
        // While banners are disabled a load answers 1002 at once, but the container stays queued.
        // Enabling banners then loads it without another tryLoadAd.
        assertEquals(listOf("failed 1002"), heard.events)
        manager.setEnabled(AdType.Banner, true)
        idle()
        assertEquals(listOf("failed 1002", "loaded"), heard.events)
        assertTrue(container.isAdReady)
    }

    @Test
    fun noFillTellsEveryWaitingContainerElseShowsTheLastPage() {
        val manager = managerOf(net("AdMob", "nofill") to 1.0)
        val heard = listOf(Heard(), Heard())
        heard.forEach { container(manager, heard = it).tryLoadAd() }
        idle()
        // One no fill reaches every waiting container as code 3.
        heard.forEach { assertEquals(listOf("failed 3"), it.events) }

        val withLastPage = managerOf(net("AdMob", "nofill") to 1.0)
        // With last-page content set, the same no fill shows its headline instead, and a click
        // opens its link through an ACTION_VIEW intent.
        withLastPage.lastPageAdContent = LastPageAdContent("Our own game", "https://example.com/game")
        val container = container(withLastPage)
        container.tryLoadAd()
        idle()
        assertEquals("Our own game", shownText(container))
        container.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/game", opened.action to opened.dataString)
    }

    @Test
    fun loadingAgainMarksTheOldContentUsed() {
        val container = container(managerOf(net("AdMob") to 1.0))
        container.tryLoadAd()
        idle()
        val used = container.content!!.agent as MediationBannerAgent
        container.tryLoadAd()
        // A new load detaches the shown agent at once, before the looper runs: it gets status 8
        // and loses its content listener and view. The next fill then makes the container ready
        // again.
        assertEquals(8, used.currStatus)
        assertNull(used.contentListener)
        assertNull(used.view)
        idle()
        assertTrue(container.isAdReady)
    }

    @Test
    fun containerThatChangesSizeWhileWaitingIsRetriedForTheNewSize() {
        val manager = managerOf(net("AdMob") to 1.0)
        manager.setEnabled(AdType.Banner, false)
        val heard = Heard()
        val container = container(manager, heard = heard)
        container.tryLoadAd()
        container.size = large
        manager.setEnabled(AdType.Banner, true)
        idle()
        // Changing size while still disabled gives a second 1002 from the retry at the new size.
        // Enabling banners then fills the container at that size.
        assertEquals(listOf("failed 1002", "failed 1002", "loaded"), heard.events)
        // The old size's controller no longer holds the container, so it asked no network.
        assertNull(manager.getController(AdType.Banner, small).waterfall.agents[0])
    }

    @Test
    fun newConfigMovesWaitingContainersToTheNewControllers() {
        val manager = managerOf(net("AdMob", "silent") to 1.0)
        val container = container(manager)
        container.tryLoadAd()
        idle()
        val oldAgent = manager.getController(AdType.Banner, small).waterfall.agents[0]!!
        // AdMob never answers, so the container is still waiting when the config is replaced. The
        // old agent is released from its manager, and the new controller's Facebook banner fills
        // the container.
        manager.config = configOf(net("Facebook") to 1.0)
        idle()
        assertNull(oldAgent.manager)
        assertEquals("Facebook banner", shownText(container))
    }
}
