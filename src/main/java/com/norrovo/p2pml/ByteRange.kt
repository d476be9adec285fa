package com.norrovo.p2pml

import kotlinx.serialization.Serializable

/** Inclusive byte range of a segment inside its file. */
@Serializable
data class ByteRange(
    val start: Long,
    val end: Long,
)
