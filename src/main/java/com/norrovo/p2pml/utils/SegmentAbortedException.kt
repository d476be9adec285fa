package com.norrovo.p2pml.utils

/** Thrown when a segment download is aborted. */
class SegmentAbortedException(message: String) : Exception(message)
