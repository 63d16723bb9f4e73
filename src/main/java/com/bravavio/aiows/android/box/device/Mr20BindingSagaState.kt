/*
 * Immutable snapshot returned by Mr20BindingSaga.reduce for each event.
 */
package com.bravavio.aiows.android.box.device

data class Mr20BindingSagaState(
    val stage: Mr20BindingStage,
    val serverDeviceId: Int? = null,
    val lastError: String? = null,
)
