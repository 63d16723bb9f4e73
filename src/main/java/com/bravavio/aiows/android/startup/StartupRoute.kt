/*
 * The three first screens that startup routing can choose.
 */
package com.bravavio.aiows.android.startup

enum class StartupRoute {
    HOME,
    WELCOME,
    AUTH,
}
