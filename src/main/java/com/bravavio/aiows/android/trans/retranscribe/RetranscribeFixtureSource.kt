/*
 * Resolves an optional fixture from name, testing flag and submit value.
 */
package com.bravavio.aiows.android.trans.retranscribe

interface RetranscribeFixtureSource {
    fun resolve(
        fixtureName: String?,
        uiTesting: Boolean,
        submit: String?
    ): RetranscribeFixture?
}
