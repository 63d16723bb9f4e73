package com.bravavio.aiows.android.box.filesync

import java.io.IOException

/**
 * Metadata validation failure during reimport; treated as a non-retryable failure.
 */
internal class ReimportMetadataValidationException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
