/*
 * Five quality levels declared from VERY_HIGH down to VERY_LOW, so the ordinal rises as the level
 * falls.
 */
package com.sollalia.light_compressor_v2.lightcompressorlibrary

enum class VideoQuality {
    VERY_HIGH,
    HIGH,
    MEDIUM,
    LOW,
    VERY_LOW
}
