/*
 * Resolves no fixture: resolve returns null for any name or flag.
 */
package com.bravavio.aiows.android.quota

object QuotaFixtureLoader : QuotaFixtureSource {
    override fun resolve(fixtureName: String?, uiTesting: Boolean): QuotaFixture? = null
}
