/*
 * The three outcomes of reading the login session at startup.
 */
package com.bravavio.aiows.android.startup

enum class AuthSnapshot {
    SESSION_USABLE,
    NO_SESSION,
    UNREADABLE,
}
