package com.cleversolutions.ads.bidding

/**
 * A loss notice: 102 when lost to another bid, 103 when lost to the waterfall, at [price] of [net].
 */
class AuctionNotice(val code: Int, val price: Double, val net: String)
