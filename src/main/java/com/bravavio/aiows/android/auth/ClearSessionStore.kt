/*
 * Hands the given context straight to Mr20SessionStore.clearAll and returns nothing.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore

internal fun clearSessionStore(appContext: Context) {
    Mr20SessionStore.clearAll(appContext)
}
