/*
 * Latches tie the worker thread's callbacks to the test thread, so the cancel lands at a known
 * point in the second video. The second run starts only after the first has ended, and the test
 * finishes once three videos have ended. The first run queues two generated videos with no audio,
 * and the second run holds only a path with no file behind it.
 */
package com.sollalia.light_compressor_v2

import android.content.Intent
import android.os.Looper
import com.sollalia.light_compressor_v2.lightcompressorlibrary.CompressionErrorType
import com.sollalia.light_compressor_v2.lightcompressorlibrary.CompressionListener
import com.sollalia.light_compressor_v2.lightcompressorlibrary.ProgressInfo
import com.sollalia.light_compressor_v2.lightcompressorlibrary.VideoCompressor
import com.sollalia.light_compressor_v2.lightcompressorlibrary.VideoFormat
import com.sollalia.light_compressor_v2.lightcompressorlibrary.VideoQuality
import com.sollalia.light_compressor_v2.lightcompressorlibrary.source
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host app: compresses one video, cancels the next through the cancel receiver, then
 * tries a file that does not exist. Run with: mvn -q test -Dtest=CompressionExample
 */
@RunWith(RobolectricTestRunner::class)
class CompressionExample {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Opened by the second video's first progress callback.
     */
    private val secondInProgress = CountDownLatch(1)
    private val cancelSent = CountDownLatch(1)
    /**
     * One count each for the first video's success, the second video's cancel and the missing
     * file's failure.
     */
    private val ended = CountDownLatch(3)

    private val listener = object : CompressionListener {
        override fun onStart(index: Int) = println("onStart($index)")

        override fun onProgress(index: Int, progress: ProgressInfo) {
            println("onProgress($index, $progress)")
            // Only the second video holds the worker at its progress until the cancel was sent, so
            // it is still running when the flag is set.
            if (index == 1) {
                secondInProgress.countDown()
                cancelSent.await()
            }
        }

        override fun onSuccess(index: Int, size: Long, path: String?, duration: Double, videoFormat: String, targetSizeMet: Boolean, passesUsed: Int) {
            println("onSuccess($index, $size bytes, $path, $duration s, $videoFormat)")
            ended.countDown()
        }

        override fun onFailure(index: Int, failureMessage: String, errorType: CompressionErrorType) {
            println("onFailure($index, $failureMessage, $errorType)")
            ended.countDown()
        }

        override fun onCancelled(index: Int) {
            println("onCancelled($index)")
            ended.countDown()
        }
    }

    @Test
    fun run() {
        val sources = listOf("first.mp4", "second.mp4").map { source(File(context.cacheDir, it), 8192) }
        VideoCompressor.start(sources, sources.map { "$it.out.mp4" }, VideoQuality.MEDIUM, VideoFormat.H264, listener)
        secondInProgress.await()
        println("Sending the cancel broadcast")
        context.sendBroadcast(Intent(context, CompressionCancelReceiver::class.java))
        // Runs the main looper so the receiver handles the broadcast before the worker is let go.
        shadowOf(Looper.getMainLooper()).idle()
        cancelSent.countDown()
        // Waits until the first run has reported its cancel, since start clears the cancel flag
        // and a run started earlier would undo it.
        while (ended.count > 1) Thread.sleep(10)

        val missing = File(context.cacheDir, "missing.mp4").path
        // The missing file fails while it is being opened and is reported through onFailure.
        VideoCompressor.start(listOf(missing), listOf("$missing.out.mp4"), VideoQuality.LOW, VideoFormat.H265, listener)
        ended.await()
    }
}
