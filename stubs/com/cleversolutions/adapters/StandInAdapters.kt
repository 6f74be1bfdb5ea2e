// Stand-ins for ad networks' SDK adapters, for the tests and the example: no network is called.
// Each acts as its NetworkInfo.settings say, word by word: "nofill" (no fill), "silent" (never
// answers), "late" (answers, and bids, after 3 s), "throw" (the agent cannot be created), "throwRequest" (the
// request call throws), "bid=PRICE" or "bid=none" (bids for the ad); else it fills with a plain view.
// The SDK starts, and every request is answered, on a later turn of the main looper.
package com.cleversolutions.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.mediation.NetworkInfo
import org.json.JSONObject

private fun later(delayMillis: Long = 0L, action: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
}

private fun NetworkInfo.has(word: String) = word in settings.split(' ')

open class StandInAdapter : MediationAdapter() {
    var starts = 0

    override fun startSdk() {
        starts++
        later { onInitialized(true) }
    }

    private fun agent(info: NetworkInfo): StandInAgent {
        if (info.has("throw")) throw IllegalStateException("${info.net} misconfigured")
        return StandInAgent(info)
    }

    override fun initBanner(info: NetworkInfo, size: AdSize): MediationBannerAgent = agent(info)

    override fun initInterstitial(info: NetworkInfo): MediationAgent = agent(info)

    override fun initRewarded(info: NetworkInfo): MediationAgent = agent(info)

    override fun initBidding(type: AdType, info: NetworkInfo): BiddingUnit? =
        info.settings.split(' ').firstOrNull { it.startsWith("bid=") }
            ?.let { StandInBid(type, info, it.removePrefix("bid=").toDoubleOrNull()) }
}

class StandInAgent(private val info: NetworkInfo) : MediationBannerAgent() {
    override fun requestAd() {
        if (info.has("throwRequest")) throw IllegalStateException("request refused")
        if (info.has("silent")) return
        later(if (info.has("late")) 3000L else 0L) {
            if (info.has("nofill")) {
                error = "No fill"
                onRequestFailed(120000L, 3)
            } else {
                val context: Context? = manager?.getContext() ?: ServiceLocator.instance.context
                view = context?.let { TextView(it).apply { text = "${info.net} banner" } }
                onRequestSuccess()
            }
        }
    }

    override fun disposeAd() {
        view = null
    }
}

class StandInBid(type: AdType, info: NetworkInfo, private val price: Double?) : BiddingUnit(type, info) {
    val winPrices = ArrayList<Double>()
    val lossNotices = ArrayList<AuctionNotice>()

    override fun bid(context: Context?, listener: BiddingResponseListener) =
        later(if (netInfo.has("late")) 3000L else 0L) {
        if (price == null) listener.onBidRequestFailed(BiddingError(204, "No bid", null))
        else listener.onBidResponse(JSONObject().put("price", price))
    }

    override fun initAgent(): MediationAgent = StandInAgent(netInfo)

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        winPrices.add(price)
        later { listener.onBidResponse(JSONObject()) }
    }

    override fun sendLossNotice(notice: AuctionNotice) {
        lossNotices.add(notice)
    }
}

class GoogleAdsAdapter : StandInAdapter()
class AudienceNetworkAdapter : StandInAdapter()
class UnityAdsAdapter : StandInAdapter()
class AppLovinAdapter : StandInAdapter()
class VungleAdapter : StandInAdapter()
class IronSourceAdapter : StandInAdapter()
class ChartboostAdapter : StandInAdapter()
