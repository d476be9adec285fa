package com.norrovo.p2pml.utils

/** Thrown when a segment could not be loaded. */
class SegmentNotFoundException(message: String) : Exception(message)
