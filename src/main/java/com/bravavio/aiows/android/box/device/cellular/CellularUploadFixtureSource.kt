package com.bravavio.aiows.android.box.device.cellular

/** Resolves a fixture upload state by name for UI testing. */
interface CellularUploadFixtureSource {
    /**
     * A null result means no fixture applies and the real state should be used.
     */
    fun resolve(fixtureName: String?, uiTesting: Boolean): CellularUploadState?
}
