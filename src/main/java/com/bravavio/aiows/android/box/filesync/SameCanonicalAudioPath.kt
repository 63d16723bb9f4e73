package com.bravavio.aiows.android.box.filesync

import java.io.File

/**
 * Two audio paths name the same file when their canonical forms match; a missing path, or one
 * that cannot be made canonical, never matches.
 */
fun sameCanonicalAudioPath(first: String?, second: String?): Boolean =
    first != null && second != null &&
        runCatching { File(first).canonicalPath == File(second).canonicalPath }.getOrDefault(false)
