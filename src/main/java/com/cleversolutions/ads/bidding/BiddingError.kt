/*
 * A failed bid request's code, message and optional response JSON.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

class BiddingError(val code: Int, val message: String, val response: JSONObject?)
