/*
 * Holds one RevenueCatSubscriptionPlatform, created on first access, as the shared platform.
 */
package com.bravavio.aiows.android.subscription

object SubscriptionPlatformProvider {
    val platform: SubscriptionPlatform = RevenueCatSubscriptionPlatform()
}
