package com.bravavio.aiows.android.box.ota

private suspend fun OtaController.awaitBurnSignal(): OtaStateMachine.Event {
    while (true) {
        // Other signal kinds, and MCU messages that are not Done, are skipped; the loop only ends
        // on a disconnect or a finished burn.
        when (val s = sigs.receive()) {
            is OtaController.Sig.Disconnected -> return OtaStateMachine.Event.Disconnected
            is OtaController.Sig.Mcu -> if (target.classifyBurnSignal(s.msg) is OtaTarget.BurnSignal.Done) {
                return OtaStateMachine.Event.BurnDone
            }
            else -> Unit
        }
    }
}
