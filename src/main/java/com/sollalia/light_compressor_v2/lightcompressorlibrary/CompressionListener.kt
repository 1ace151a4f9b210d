/*
 * Callbacks that report on each compression job, identified by its index, from start through
 * progress to success, failure or cancellation.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

interface CompressionListener {
    fun onStart(index: Int)
    /**
     * Callers that omit the last two arguments pass true and 1.
     */
    fun onSuccess(index: Int, size: Long, path: String?, duration: Double, videoFormat: String, targetSizeMet: Boolean = true, passesUsed: Int = 1)
    fun onFailure(index: Int, failureMessage: String, errorType: CompressionErrorType = CompressionErrorType.UNKNOWN)
    fun onCancelled(index: Int)
    fun onProgress(index: Int, progress: ProgressInfo)
}
