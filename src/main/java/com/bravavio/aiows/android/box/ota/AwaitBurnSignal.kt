/*
 * Turns the controller's signal stream into a post-burn state-machine event: either disconnection
 * or a burn that the target classifies as done.
 */
package com.bravavio.aiows.android.box.ota

private suspend fun OtaController.awaitBurnSignal(): OtaStateMachine.Event {
    while (true) {
        // Each receive consumes one signal. Anything else, including burn results that are not
        // Done, is dropped and the loop waits again.
        when (val s = sigs.receive()) {
            is OtaController.Sig.Disconnected -> return OtaStateMachine.Event.Disconnected
            is OtaController.Sig.Mcu -> if (target.classifyBurnSignal(s.msg) is OtaTarget.BurnSignal.Done) {
                return OtaStateMachine.Event.BurnDone
            }
            else -> Unit
        }
    }
}

/** 烧录后 hold 阶段的 signal 分支：等到烧录完成或断开。 */
internal class PostBurnSignalReceive(private val controller: OtaController) {
    suspend operator fun invoke(): OtaStateMachine.Event = controller.awaitBurnSignal()
}
