package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R
import kotlinx.coroutines.delay

suspend fun ProHeadsetDialog.checkStages() {
    request { disconnect() }
    // Poll the stage up to 10 times; once it leaves 2..6, select card audio and refresh
    repeat(10) {
        delay(600)
        stage = request { stage() }
        // A null stage also counts as outside 2..6, so a failed read ends polling early.
        if (stage?.number !in 2..6) {
            request { selectCardAudio() }
            refresh()
            return
        }
    }
    // Reached after ten polls of about six seconds all stayed in 2..6.
    request { selectCardAudio() }
    message = R.string.pro_headset_unconfirmed
}
