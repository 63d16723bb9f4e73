/*
 * Resets two network caches for an account switch: profile language sync first, then the About You
 * cache.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.memory.network.ProfileLanguageSync

suspend fun clearProfileLanguageAndAboutYouCaches() {
    ProfileLanguageSync.clearForAccountSwitch()
    AboutYouCache.clearForAccountSwitch()
}
