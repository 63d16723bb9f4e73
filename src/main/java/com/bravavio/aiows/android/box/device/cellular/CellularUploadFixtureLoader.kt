/*
 * A fixture source that returns null for every name and flag.
 */
package com.bravavio.aiows.android.box.device.cellular

internal object CellularUploadFixtureLoader : CellularUploadFixtureSource {
    override fun resolve(fixtureName: String?, uiTesting: Boolean): CellularUploadState? = null
}
