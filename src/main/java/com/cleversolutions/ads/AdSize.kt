/*
 * A banner's size; equal sizes share one banner controller.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int)
