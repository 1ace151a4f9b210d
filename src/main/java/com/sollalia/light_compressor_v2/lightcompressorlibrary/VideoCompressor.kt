/*
 * Runs a batch of video compressions on one background thread, handing each index in turn to
 * compress and reporting its start, progress, end or failure through the listener. compress reads
 * the source with two MediaExtractor instances and sends the video samples through a decoder and
 * an encoder by copying bytes between their buffers. It writes the encoder's output and then the
 * unchanged audio samples into an MP4 muxer. A failure moves on to the next index, while cancel
 * sets a volatile flag that the pipeline polls on each pass and turns into a
 * CancellationException, ending the whole batch; each start clears that flag.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/**
 * Compresses videos one after another on a background thread: the video track is decoded and
 * encoded again at a lower bitrate, an audio track is copied as it is.
 */
object VideoCompressor {
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps coming back to the cancel check.
     */
    private const val TIMEOUT_US = 10_000L
    private const val AUDIO_BUFFER_SIZE = 1 shl 20

    @Volatile
    private var worker: Thread? = null

    /**
     * Set by cancel and polled by the worker thread, hence volatile.
     */
    @Volatile
    private var cancelled = false

    /**
     * Compresses sources[i] into destinations[i], reporting each by its index i to the listener.
     */
    fun start(
        sources: List<String>,
        destinations: List<String>,
        quality: VideoQuality,
        format: VideoFormat,
        listener: CompressionListener
    ) {
        // Cleared before the worker starts, so a cancel from an earlier run does not stop this
        // one.
        cancelled = false
        // Passes the pipeline's progress on to the listener under the same index.
        val progressListener = object : CompressionProgressListener {
            override fun onProgressChanged(index: Int, progress: ProgressInfo) =
                listener.onProgress(index, progress)
        }
        worker = thread {
            // Videos run strictly one after another, and destinations needs an entry for each
            // index of sources.
            for (index in sources.indices) {
                listener.onStart(index)
                val output = File(destinations[index])
                try {
                    val duration = compress(index, sources[index], output, quality, format, progressListener)
                    // The reported size is the length of the muxed file just written.
                    listener.onSuccess(index, output.length(), output.path, duration, format.name)
                } catch (exception: CancellationException) {
                    // This clause comes ahead of the general Exception clause because
                    // CancellationException is itself an Exception. The partial file is removed,
                    // and break leaves the later indices without any callback.
                    output.delete()
                    listener.onCancelled(index)
                    break
                } catch (exception: Exception) {
                    // A failure also removes the partial output, and the loop goes on with the
                    // next index; the message falls back to the exception's string when it has
                    // none.
                    output.delete()
                    listener.onFailure(index, exception.message ?: exception.toString())
                }
            }
        }
    }

    /** Stops the video in progress at its next sample; with nothing running it does nothing. */
    fun cancel() {
        // Only a live worker is flagged, so calling this with nothing running leaves no flag for a
        // later run.
        if (worker?.isAlive == true) {
            cancelled = true
        }
    }

    /** Returns the duration in seconds. */
    private fun compress(
        index: Int,
        source: String,
        output: File,
        quality: VideoQuality,
        format: VideoFormat,
        progressListener: CompressionProgressListener
    ): Double {
        // A second extractor on the same source keeps the audio read position apart, since audio
        // is copied only after the video loop ends.
        val extractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            extractor.setDataSource(source)
            val videoIndex = findTrack(extractor, "video/")
            // A source without a video track fails here with IllegalArgumentException, which start
            // reports through onFailure.
            require(videoIndex >= 0) { "No video track in $source" }
            extractor.selectTrack(videoIndex)
            audioExtractor.setDataSource(source)
            val audioIndex = findTrack(audioExtractor, "audio/")
            if (audioIndex >= 0) {
                audioExtractor.selectTrack(audioIndex)
            }

            val input = extractor.getTrackFormat(videoIndex)
            val sourceSize = File(source).length()
            val durationUs = input.getLong(MediaFormat.KEY_DURATION)
            // Without a bitrate in the track format, the bitrate is estimated from file size and
            // duration: 1,000,000 bytes over 2,000,000 µs gives 1,000,000 × 8,000,000 / 2,000,000
            // = 4,000,000 bits per second.
            val sourceBitrate = input.getInteger(MediaFormat.KEY_BIT_RATE, (sourceSize * 8_000_000 / durationUs).toInt())
            val mime = if (format == VideoFormat.H265) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
            val outputFormat = MediaFormat.createVideoFormat(mime, input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT))
            // VERY_HIGH keeps half of the source's bitrate, each step down a tenth less.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, sourceBitrate / 10 * (VideoQuality.entries.size - quality.ordinal))
            // A source without a frame rate is taken as 30.
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, input.getInteger(MediaFormat.KEY_FRAME_RATE, 30))
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            // The encoder is fed plain YUV bytes copied from the decoder's output, not a surface.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)

            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(input, null, null, 0)
            decoder.start()
            encoder = MediaCodec.createEncoderByType(mime)
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            // One BufferInfo serves the decoder's output, the encoder's output and the audio copy;
            // each use reads it before the next one overwrites it.
            val info = MediaCodec.BufferInfo()
            val startedAt = System.currentTimeMillis()
            var bytesRead = 0L
            var inputDone = false
            var decoded = false
            var encoded = false
            // -1 means no encoder input buffer is held; a held index survives passes until a
            // decoded frame fills it.
            var encoderInput = -1
            var videoTrack = -1
            var audioTrack = -1
            // Each pass feeds the decoder one sample, moves one decoded frame to the encoder and
            // drains one encoder output, so all three stages advance together until the encoder
            // signals end of stream.
            while (!encoded) {
                checkCancelled()
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(inputIndex)!!, 0)
                        // A negative size means the video track is exhausted, so an empty buffer
                        // carries the end-of-stream flag into the decoder.
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                            bytesRead += size
                            // Progress counts bytes read against the whole file, audio included,
                            // and is capped at 100. With 4096 video bytes and 1000 audio bytes,
                            // the last video sample leaves it near 80.4.
                            val percent = minOf(100f, bytesRead * 100f / sourceSize)
                            val elapsedMs = System.currentTimeMillis() - startedAt
                            // Elapsed time is scaled by what is left: 400 ms at 40 percent gives
                            // 400 × 60 / 40 = 600 ms.
                            val etaMs = (elapsedMs * (100f - percent) / percent).toLong()
                            progressListener.onProgressChanged(index, ProgressInfo(percent, bytesRead, etaMs, elapsedMs))
                        }
                    }
                }
                // A decoded frame is taken only once the encoder has an input buffer for it.
                if (!decoded) {
                    if (encoderInput < 0) {
                        encoderInput = encoder.dequeueInputBuffer(TIMEOUT_US)
                    }
                    if (encoderInput >= 0) {
                        val outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                        if (outputIndex >= 0) {
                            encoder.getInputBuffer(encoderInput)!!.put(decoder.getOutputBuffer(outputIndex)!!)
                            // The end-of-stream flag of the decoder's last output goes on to the
                            // encoder with that same buffer.
                            decoded = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            encoder.queueInputBuffer(
                                encoderInput, 0, info.size, info.presentationTimeUs,
                                if (decoded) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                            )
                            // The buffer now belongs to the encoder, so the next frame needs a new
                            // one.
                            encoderInput = -1
                            decoder.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                }
                val outputIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // The muxer takes all its tracks before start, so the audio track is added here
                // even though its samples are written only after the video.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoTrack = muxer.addTrack(encoder.outputFormat)
                    if (audioIndex >= 0) {
                        audioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioIndex))
                    }
                    muxer.start()
                } else if (outputIndex >= 0) {
                    // Codec config buffers are skipped because the track format given to the muxer
                    // already holds that data. Empty buffers, such as a bare end of stream, carry
                    // no sample.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(outputIndex)!!, info)
                    }
                    encoder.releaseOutputBuffer(outputIndex, false)
                    // The loop ends only when the encoder itself emits end of stream.
                    encoded = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }

            if (audioTrack >= 0) {
                val buffer = ByteBuffer.allocate(AUDIO_BUFFER_SIZE)
                while (true) {
                    checkCancelled()
                    val size = audioExtractor.readSampleData(buffer, 0)
                    if (size < 0) {
                        break
                    }
                    // The muxer reads from the position, which not every extractor leaves at 0.
                    buffer.rewind()
                    info.set(0, size, audioExtractor.sampleTime, audioExtractor.sampleFlags)
                    muxer.writeSampleData(audioTrack, buffer, info)
                    audioExtractor.advance()
                }
            }
            // stop finishes the file and is reached only on success; every failure leaves through
            // the finally block.
            muxer.stop()
            // Microseconds become seconds, so 2,000,000 µs returns 2.0.
            return durationUs / 1_000_000.0
        } finally {
            // This runs on every outcome; the codecs are still null when the failure came before
            // they were created.
            extractor.release()
            audioExtractor.release()
            decoder?.release()
            encoder?.release()
            muxer.release()
        }
    }

    private fun checkCancelled() {
        if (cancelled) throw CancellationException("Compression cancelled")
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, or -1 when no
     * track matches or a track has no MIME type.
     */
    private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
        } ?: -1
}
