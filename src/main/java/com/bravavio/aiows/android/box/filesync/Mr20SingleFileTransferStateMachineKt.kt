/*
 * Passes a control payload to the machine and, when that payload newly declares a length, hands
 * the length to observeDeclaration, failing the attempt if the callback returns false.
 */
@file:JvmName("Mr20SingleFileTransferStateMachineKt")

package com.bravavio.aiows.android.box.filesync

internal suspend fun applyMr20BleReceiveControl(
    machine: Mr20SingleFileTransferStateMachine,
    identity: Mr20TransferIdentity,
    payload: ByteArray,
    observeDeclaration: suspend (Long) -> Boolean,
): Mr20TransferEventResult {
    val hadLength = machine.hasDeclaredLength
    val result = machine.onControl(identity, payload)
    // Any other outcome, or a length declared before this call, returns the result untouched.
    if (result != Mr20TransferEventResult.ACCEPTED || hadLength || !machine.hasDeclaredLength) return result
    val length = machine.authoritativeLength ?: return machine.fail("observed declaration missing")
    if (!observeDeclaration(length)) return machine.fail("recording sink declaration failed")
    return result
}
