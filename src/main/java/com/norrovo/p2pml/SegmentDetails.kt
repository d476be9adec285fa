package com.norrovo.p2pml

import kotlinx.serialization.Serializable

/** A media segment as the core names it: runtime id (url, with its range) and absolute url. */
@Serializable
data class SegmentDetails(
    val runtimeId: String,
    val url: String,
    val byteRange: ByteRange? = null,
)
