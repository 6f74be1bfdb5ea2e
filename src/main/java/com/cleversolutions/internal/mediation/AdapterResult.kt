/*
 * Resolves a network name to a mediation adapter instance by reflection and wraps the outcome.
 * Callers can then tell three cases apart: an empty name (not supported), a missing adapter class
 * or SDK (not found), and a created adapter. The companion also maps network names to short tags
 * and to the names used for adapter classes.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.mediation.MediationAdapter
import java.util.Locale

class AdapterResult private constructor(
    val isNotSupported: Boolean, // true if Network not implemented in system
    val isSdkNotFound: Boolean, // true if SDK library not available
    val adapter: MediationAdapter?
) {
    companion object AdapterFactory {
        /**
         * Gives a short tag for a known network. Any name not listed, such as "FairBid", gives an
         * empty string.
         */
        fun getNetworkShortName(net: String): String {
            return when (net) {
                "AppLovin" -> "AL"
                "AdColony" -> "AC"
                "Vungle" -> "V"
                "Chartboost" -> "CB"
                "IronSource" -> "IS"
                "Pangle" -> "Pa"
                "Unity" -> "U"
                "Facebook" -> "FB"
                "AdMob" -> "AM"
                "InMobi" -> "IM"
                "Fyber" -> "F"
                "HyprMX" -> "HMX"
                "Tapjoy" -> "TJ"
                "Mintegral" -> "MB"
                "Kidoz" -> "K"
                "myTarget" -> "MT"
                "Yandex" -> "Ya"
                "SuperAwesome" -> "SuA"
                "PSVTarget" -> "P"
                else -> ""
            }
        }

        /**
         * Translates a network name into the name used to build the adapter class. "MAX" gives
         * null, and names not listed pass through unchanged, so "Vungle" stays "Vungle" while
         * "AdMob" becomes "GoogleAds".
         */
        fun mapNetworkName(net: String): String? {
            return when (net) {
                "MAX" -> null
                "AdMob" -> "GoogleAds"
                "Facebook" -> "AudienceNetwork"
                "Yandex" -> "YandexAds"
                "FairBid" -> "Fyber"
                "Unity" -> "UnityAds"
                "PSVTarget" -> "CrossPromo"
                else -> net
            }
        }

        private fun loadAdapter(net: String): MediationAdapter? {
            // For example, "GoogleAds" becomes com.cleversolutions.adapters.GoogleAdsAdapter. Only
            // the first character is upper-cased, using English locale rules.
            val adapterClassName =
                "com.cleversolutions.adapters." + net.capitalize(Locale.ENGLISH) + "Adapter"
            val adapterClass = Class.forName(adapterClassName)
            // The class must have a public no-argument constructor. If the instance is not a
            // MediationAdapter, null is returned instead of throwing.
            val instance = adapterClass.newInstance()
            if (instance is MediationAdapter) {
                return instance
            }
            return null
        }

        fun createResult(net: String): AdapterResult {
            // An empty name marks the network as both not supported and SDK not found, with no
            // adapter.
            if (net.isEmpty()) return AdapterResult(true, true, null)

            var adapter: MediationAdapter? = null
            var isSdkNotFound = false

            // A missing class or a linkage error marks the SDK as absent. Any other failure leaves
            // isSdkNotFound false with a null adapter and is logged only in debug mode.
            try {
                adapter = loadAdapter(net)
            } catch (e: NoClassDefFoundError) {
                isSdkNotFound = true
            } catch (e: ClassNotFoundException) {
                isSdkNotFound = true
            } catch (e: Throwable) {
                if (MediationSettings.isDebugMode()) {
                    Log.d("CAS", "Create [$net]: $e")
                }
            }
            // isNotSupported is false here even when the adapter could not be created.
            return AdapterResult(false, isSdkNotFound, adapter)
        }
    }
}
