package com.bravavio.aiows.android.box.filesync

/**
 * Protocol semantics for resumable upload: initial offset selection and byte
 * accounting, independent of the transport.
 */
internal object ResumePlanner {

    /** Upload command chosen from the trusted byte count. */
    sealed class Command {
        // No trusted bytes: full upload.
        data object Full : Command()
        // Resume from the trusted offset.
        data class Resume(val offset: Long) : Command()
    }

    /** What remains to be uploaded once the declared size & offset are known. */
    sealed class Outcome {
        /**
         * Remaining is never negative, because larger offsets are reported as OffsetInvalid.
         */
        data class Normal(val remaining: Long) : Outcome()
        /** Offset > declared size: neither re-upload nor completion. */
        data object OffsetInvalid : Outcome()
        /**
         * Returned only when the offset exactly equals a positive declared size.
         */
        data object AlreadyComplete : Outcome()
    }

    /** Full upload when no bytes are trusted, otherwise resume at the trusted offset. */
    fun command(trustedBytes: Long): Command =
        if (trustedBytes <= 0L) Command.Full
        else Command.Resume(trustedBytes)

    /**
     * Byte accounting relative to the requested offset: offset == declared size ->
     * AlreadyComplete; offset < -> Normal(remaining); offset > -> OffsetInvalid.
     * A non-positive declared size yields Normal(0).
     */
    fun afterUploadLen(requestOffset: Long, declaredSize: Long): Outcome = when {
        // Checked first, so a zero or negative size never reports OffsetInvalid or
        // AlreadyComplete.
        declaredSize <= 0L -> Outcome.Normal(0L)
        // For example, offset 150 against size 100 is invalid, while offset 40 leaves Normal(60).
        requestOffset > declaredSize -> Outcome.OffsetInvalid
        requestOffset == declaredSize -> Outcome.AlreadyComplete
        else -> Outcome.Normal(declaredSize - requestOffset)
    }
}
