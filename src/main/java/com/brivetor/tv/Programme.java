/*
 * Holds the title, epoch-millisecond start and end, and archive flag of one guide entry, all
 * final, plus a mutable description. The three-argument constructor marks the entry as replayable.
 */
package com.brivetor.tv;

/** A single programme occurrence in the EPG guide. */
final class Programme {
    final String title;
    final long start, end;   // epoch millis
    /** Whether the programme can be replayed from the archive. */
    final boolean archive;
    /** The programme's description; empty when none is known. */
    String desc = "";

    Programme(String title, long start, long end) {
        // archive defaults to true.
        this(title, start, end, true);
    }

    Programme(String title, long start, long end, boolean archive) {
        this.title = title; this.start = start; this.end = end;
        this.archive = archive;
    }
}
