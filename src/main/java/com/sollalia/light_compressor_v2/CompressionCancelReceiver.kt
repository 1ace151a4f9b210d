/*
 * Receives a broadcast and asks VideoCompressor to cancel compression.
 */
package com.sollalia.light_compressor_v2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sollalia.light_compressor_v2.lightcompressorlibrary.VideoCompressor

class CompressionCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any broadcast triggers the cancel; the intent, which may be null, is never read.
        VideoCompressor.cancel()
    }
}
