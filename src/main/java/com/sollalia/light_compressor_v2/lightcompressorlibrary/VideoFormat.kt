/*
 * Two video codec choices: H264 and H265.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

enum class VideoFormat {
    H264,
    H265
}
