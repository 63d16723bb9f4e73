/*
 * Maps an optional fixture name and UI-testing flag to a fixture, or null.
 */
package com.bravavio.aiows.android.quota

interface QuotaFixtureSource {
    fun resolve(fixtureName: String?, uiTesting: Boolean): QuotaFixture?
}
