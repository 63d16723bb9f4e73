package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.ApiClient
import java.time.ZoneId
import kotlinx.coroutines.delay

/** 延迟执行当天主列表补刷新。 */
internal suspend fun applyActionChangesReload(
    controller: Mr20DayPreviewController,
    generation: Int,
    owner: AccountEpochGate.Snapshot,
    language: String,
    zone: ZoneId,
) {
    delay(4_000)
    // Reload only if nothing changed during the four-second wait: same request generation, account
    // snapshot, language tag and system zone. Any change means a newer load already owns the
    // screen.
    if (
        generation == controller.requestGeneration &&
        owner == AccountEpochGates.get(controller.context).snapshot() &&
        language == ApiClient.currentLanguageTag() &&
        zone == ZoneId.systemDefault()
    ) {
        controller.reload(false)
    }
}
