/*
 * Immutable progress snapshot: percent, bytes processed, and eta and elapsed times in
 * milliseconds.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

data class ProgressInfo(
    val percent: Float,
    val bytesProcessed: Long,
    val etaMs: Long,
    val elapsedMs: Long
)
