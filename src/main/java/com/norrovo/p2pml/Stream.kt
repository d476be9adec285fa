/*
 * Serializable record of a stream's runtimeId, type string and integer index.
 */
package com.norrovo.p2pml

import kotlinx.serialization.Serializable

@Serializable
data class Stream(
    val runtimeId: String,
    val type: String,
    val index: Int,
)
