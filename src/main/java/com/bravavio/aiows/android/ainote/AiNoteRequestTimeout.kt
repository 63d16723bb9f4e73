package com.bravavio.aiows.android.ainote

import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Timeout of an AI note request, reported as an I/O failure.
 */
class AiNoteRequestTimeout(cause:TimeoutCancellationException):
    IOException("AI note request timed out",cause)
