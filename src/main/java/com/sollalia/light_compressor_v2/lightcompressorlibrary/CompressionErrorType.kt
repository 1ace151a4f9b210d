package com.sollalia.light_compressor_v2.lightcompressorlibrary

/**
 * Why a compression failed; UNKNOWN is the type that onFailure reports by default.
 */
enum class CompressionErrorType {
    UNKNOWN
}
