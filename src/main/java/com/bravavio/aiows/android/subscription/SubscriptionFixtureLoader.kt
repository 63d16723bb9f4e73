/*
 * Default fixture source: resolve returns null for every name and flag.
 */
package com.bravavio.aiows.android.subscription

/** 默认空 loader：不提供任何夹具。 */
object SubscriptionFixtureLoader : SubscriptionFixtureSource {
    override fun resolve(fixtureName: String?, uiTesting: Boolean): SubscriptionFixture? = null
}
