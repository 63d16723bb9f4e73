/*
 * Fun interface, so a lambda can resolve fixtures by name and flag.
 */
package com.bravavio.aiows.android.subscription

/**
 * 夹具来源抽象：便于注入内存夹具；默认实现 SubscriptionFixtureLoader 不返回任何夹具。
 */
fun interface SubscriptionFixtureSource {
    fun resolve(fixtureName: String?, uiTesting: Boolean): SubscriptionFixture?
}
