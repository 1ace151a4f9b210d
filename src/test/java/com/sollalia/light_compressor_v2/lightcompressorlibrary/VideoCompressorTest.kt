/*
 * Tests VideoCompressor under Robolectric, whose extractors read the tracks registered by source
 * and whose codecs pass bytes through. A Recorder logs each callback from the worker thread and
 * counts ended videos on a latch, so each test waits for the worker before it checks the order of
 * events. The tests cover a failure followed by a success in one batch, the MIME type and bitrate
 * handed to the encoder, and a cancel by broadcast that ends the batch.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.sollalia.light_compressor_v2.CompressionCancelReceiver
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Writes a source file and registers its tracks, as a device's media parser would read them. */
internal fun source(file: File, videoBytes: Int, audioBytes: Int = 0): String {
    // Writes zero bytes as long as both tracks together, so the file's length matches what the
    // compressor uses for size and progress.
    file.writeBytes(ByteArray(videoBytes + audioBytes))
    val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
    // The duration and bitrate assertions rest on these 2 s and 1,000,000 bit/s.
    video.setLong(MediaFormat.KEY_DURATION, 2_000_000)
    video.setInteger(MediaFormat.KEY_BIT_RATE, 1_000_000)
    // Tracks are registered under the file's path, which the compressor's extractors then open.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), video, ByteArray(videoBytes))
    if (audioBytes > 0) {
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), audio, ByteArray(audioBytes))
    }
    return file.path
}

@RunWith(RobolectricTestRunner::class)
class VideoCompressorTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun output(name: String) = File(context.cacheDir, name).path

    private fun source(name: String, videoBytes: Int, audioBytes: Int = 0) =
        source(File(context.cacheDir, name), videoBytes, audioBytes)

    /** Records every callback; done counts the videos that ended. */
    private class Recorder(ended: Int, val onEachProgress: () -> Unit = {}) : CompressionListener {
        // Synchronized because callbacks arrive on the worker thread while the test thread reads
        // the list.
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val done = CountDownLatch(ended)

        override fun onStart(index: Int) {
            events += "start $index"
        }

        override fun onSuccess(index: Int, size: Long, path: String?, duration: Double, videoFormat: String, targetSizeMet: Boolean, passesUsed: Int) {
            events += "success $index $size ${File(path!!).length()} $duration $videoFormat"
            done.countDown()
        }

        override fun onFailure(index: Int, failureMessage: String, errorType: CompressionErrorType) {
            events += "failure $index $errorType"
            done.countDown()
        }

        override fun onCancelled(index: Int) {
            events += "cancelled $index"
            done.countDown()
        }

        override fun onProgress(index: Int, progress: ProgressInfo) {
            events += "progress $index"
            // The hook runs on the worker thread, where it can hold the worker in the middle of a
            // video.
            onEachProgress()
        }

        // Fails after 10 s instead of hanging when a callback never comes.
        fun await() = assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun compressesEachVideoInTurnAndGoesOnAfterAFailure() {
        val recorder = Recorder(2)
        VideoCompressor.start(
            listOf(output("missing.mp4"), source("in.mp4", 4096, audioBytes = 1000)),
            listOf(output("missing-out.mp4"), output("out.mp4")),
            VideoQuality.MEDIUM, VideoFormat.H264, recorder
        )
        recorder.await()

        // The number of progress events is not fixed, so only their presence is checked.
        assertTrue("progress 1" in recorder.events)
        // Robolectric's codecs pass the video's bytes unchanged; the audio is copied beside them.
        assertEquals(
            listOf("start 0", "failure 0 UNKNOWN", "start 1", "success 1 5096 5096 2.0 H264"),
            recorder.events.filterNot { it == "progress 1" }
        )
        // The failed video leaves no file at its destination.
        assertFalse(File(output("missing-out.mp4")).exists())
    }

    @Test
    fun encodesToTheChosenFormatAtAShareOfTheSourceBitrate() {
        // Filled on the worker thread as each encoder is configured.
        val configured = Collections.synchronizedList(mutableListOf<String>())
        val codec = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(input)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                configured += "${format.getString(MediaFormat.KEY_MIME)} ${format.getInteger(MediaFormat.KEY_BIT_RATE)}"
            }
        }
        // Both encoder types use the recording codec, so each run adds one entry.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512, 512, codec))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, ShadowMediaCodec.CodecConfig(512, 512, codec))
        for ((quality, format) in listOf(VideoQuality.VERY_LOW to VideoFormat.H265, VideoQuality.VERY_HIGH to VideoFormat.H264)) {
            val recorder = Recorder(1)
            VideoCompressor.start(listOf(source("in.mp4", 1024)), listOf(output("out.mp4")), quality, format, recorder)
            recorder.await()
        }

        // From the 1,000,000 bit/s source, VERY_LOW as H265 gives 100,000 × 1 and VERY_HIGH as
        // H264 gives 100,000 × 5.
        assertEquals(listOf("video/hevc 100000", "video/avc 500000"), configured)
    }

    @Test
    fun broadcastToTheCancelReceiverCancelsTheVideoInProgress() {
        val inProgress = CountDownLatch(1)
        val cancelSent = CountDownLatch(1)
        // The hook signals at the first progress and then holds the worker until the cancel was
        // sent, so the flag is set while the first video is in progress.
        val recorder = Recorder(1) {
            inProgress.countDown()
            cancelSent.await()
        }
        VideoCompressor.start(
            listOf(source("a.mp4", 4096), source("b.mp4", 4096)),
            listOf(output("a-out.mp4"), output("b-out.mp4")),
            VideoQuality.LOW, VideoFormat.H264, recorder
        )
        assertTrue(inProgress.await(10, TimeUnit.SECONDS))
        context.sendBroadcast(Intent(context, CompressionCancelReceiver::class.java))
        // Runs the main looper so the receiver handles the broadcast before the worker moves on.
        shadowOf(Looper.getMainLooper()).idle()
        cancelSent.countDown()
        recorder.await()
        // Time for a next video to start, had the cancel not ended the whole run.
        Thread.sleep(200)

        // Only one progress event appears because the worker meets the flag on the pass after the
        // held progress call, and b.mp4 never starts.
        assertEquals(listOf("start 0", "progress 0", "cancelled 0"), recorder.events)
        // The partial output of the cancelled video is deleted.
        assertFalse(File(output("a-out.mp4")).exists())
    }
}
