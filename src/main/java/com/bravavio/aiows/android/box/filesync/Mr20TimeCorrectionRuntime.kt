/*
 * Carries one flush's owner, user and server, plus callbacks for currency checks, guarded commits
 * and per-record binding state.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20TimeCorrectionRuntime(
    val owner: String,
    val userId: String,
    val environment: String,
    val isCurrent: () -> Boolean,
    val commit: Mr20TimeCommit,
    val binding: (Mr20TimeCorrectionRecord) -> Binding
) {
    enum class Binding { CURRENT, WAITING, RETIRED }
}
