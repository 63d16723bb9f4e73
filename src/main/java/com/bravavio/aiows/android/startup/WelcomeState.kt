/*
 * Declares a two-state enum, PENDING or SEEN, with no behavior.
 */
package com.bravavio.aiows.android.startup

enum class WelcomeState { PENDING, SEEN }
