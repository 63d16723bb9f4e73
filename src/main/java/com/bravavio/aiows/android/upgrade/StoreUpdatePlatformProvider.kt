/*
 * Holds one StoreUpdatePlatform, a PlayInAppUpdatePlatform created on first access.
 */
package com.bravavio.aiows.android.upgrade

internal object StoreUpdatePlatformProvider {

    val platform: StoreUpdatePlatform = PlayInAppUpdatePlatform()
}
