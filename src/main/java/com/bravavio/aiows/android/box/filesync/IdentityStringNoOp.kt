/*
 * Accepts a task identity and an optional string and does nothing.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun identityStringNoOp(
    identity: ImportTaskIdentity,
    optionalString: String?,
): Unit = Unit
