/*
 * Formats prices to four decimals with a dot, and gives the request timeout.
 */
package com.cleversolutions.internal

import java.util.Locale

object PriceFormat {

    fun createPriceStr(cpm: Double): String = String.format(Locale.ENGLISH, "%.4f", cpm)

    /** Milliseconds a request may take; a single load gets a fifth of it. */
    fun requestTimeout(): Long = 10000L
}
