package com.bravavio.aiows.android.common.privacy

import android.content.Context

/** Hook for substituting the EMAS SDK; this build never overrides it. */
internal object SdkProcessingTestSeam {
    fun ioIfOverridden(context: Context): EmasSdkIo? = null
}
