/*
 * Compares files by canonical path, and optionally also by owner.
 */
package com.bravavio.aiows.android.upload

import java.io.File

object PhoneUploadFileIdentity {
    /**
     * "a/../b" matches "b"; if canonicalization throws, exact string equality decides.
     */
    fun samePath(first: String, second: String): Boolean = runCatching {
        File(first).canonicalPath == File(second).canonicalPath
    }.getOrElse { first == second }

    fun sameOwnerFile(owner: String?, path: String, expectedOwner: String, expectedPath: String): Boolean =
        owner == expectedOwner && samePath(path, expectedPath)
}
