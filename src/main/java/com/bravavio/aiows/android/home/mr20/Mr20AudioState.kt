/*
 * Defines three fixed audio states with no data or behavior attached.
 */
package com.bravavio.aiows.android.home.mr20

enum class Mr20AudioState {
    DEMO,
    CLEANED,
    MISSING_SEGMENT,
}
