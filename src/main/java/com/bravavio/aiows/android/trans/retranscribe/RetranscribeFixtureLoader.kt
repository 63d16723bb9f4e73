/*
 * Returns null whatever the arguments, so callers of resolve must handle a missing fixture.
 */
package com.bravavio.aiows.android.trans.retranscribe

/**
 * Product stub: resolves no fixture.
 */
object RetranscribeFixtureLoader : RetranscribeFixtureSource {
    override fun resolve(
        fixtureName: String?,
        uiTesting: Boolean,
        submit: String?
    ): RetranscribeFixture? = null
}
