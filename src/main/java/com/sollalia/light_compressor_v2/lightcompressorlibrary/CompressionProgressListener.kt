/*
 * Single callback that delivers a ProgressInfo for the job at the given index.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

interface CompressionProgressListener {
    fun onProgressChanged(index: Int, progress: ProgressInfo)
}
