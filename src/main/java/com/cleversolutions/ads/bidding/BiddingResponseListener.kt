/*
 * Hears a bid request's JSON answer or its failure.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {

    fun onBidResponse(response: JSONObject)

    fun onBidRequestFailed(error: BiddingError)
}
