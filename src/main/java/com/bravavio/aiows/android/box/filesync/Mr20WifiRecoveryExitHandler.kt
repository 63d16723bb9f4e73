package com.bravavio.aiows.android.box.filesync

/**
 * Hook run for each recovery exit; it takes no action of its own.
 */
internal object Mr20WifiRecoveryExitHandler {
    /**
     * Called once per exit; the body is empty, so the call returns at once.
     */
    suspend fun invoke(exit: Mr20WifiRecoveryExit) {
    }
}
