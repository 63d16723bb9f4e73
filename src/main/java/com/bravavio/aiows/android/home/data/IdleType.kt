package com.bravavio.aiows.android.home.data

/** Why the typewriter's idle event was queued. */
enum class IdleType {
    /** A finalize frame waits for the typewriter to drain before its text is stripped. */
    FinalizeStripping,
    /** A done frame on a keep-alive stream. */
    DoneKeepAliveWindDown,
    /** A done frame on a stream that is not kept alive. */
    DoneNonKeepAliveWindDown,
}
