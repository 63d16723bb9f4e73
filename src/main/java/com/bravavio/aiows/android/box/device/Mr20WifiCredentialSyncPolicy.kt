package com.bravavio.aiows.android.box.device

/** Credential sync counts as complete when Wi-Fi state 3 is reported and state 4 has been observed. */
object Mr20WifiCredentialSyncPolicy {
    /**
     * State 3 alone is not enough; state 4 must have been observed earlier.
     */
    fun isComplete(
        message: Mr20Message,
        stateFourObserved: Boolean,
    ): Boolean = message is Mr20Message.WifiState && message.value == 3 && stateFourObserved
}
