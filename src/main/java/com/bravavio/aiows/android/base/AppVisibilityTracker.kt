/*
 * Counts started activities and turns each onStarted or onStopped call into an app-wide
 * transition. The first start ever gives FIRST_FOREGROUND, any later rise from zero gives
 * ENTER_FOREGROUND, and a drop to zero gives ENTER_BACKGROUND. A drop to zero during a
 * configuration change is remembered, so the recreated activity's start gives NONE. For example, a
 * rotation gives NONE on stop and NONE on the next start.
 */
package com.bravavio.aiows.android.base

/**
 * Tracks visible activity starts without treating configuration changes as background.
 */
internal class AppVisibilityTracker {
    enum class Transition {
        FIRST_FOREGROUND,
        ENTER_FOREGROUND,
        ENTER_BACKGROUND,
        NONE,
    }

    private var startedCount: Int = 0
    private var wasInBackground: Boolean = false
    private var lastStopWasConfigurationChange: Boolean = false

    val foregroundActivityCount: Int
        get() = startedCount

    fun onStarted(): Transition {
        val wasEmpty = startedCount == 0
        startedCount += 1
        if (!wasEmpty) return Transition.NONE

        if (lastStopWasConfigurationChange) {
            lastStopWasConfigurationChange = false
            return Transition.NONE
        }

        return if (wasInBackground) {
            Transition.ENTER_FOREGROUND
        } else {
            Transition.FIRST_FOREGROUND
        }
    }

    fun onStopped(isChangingConfigurations: Boolean): Transition {
        // Clamped at zero so that a stop with no matching start cannot make the count negative.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount > 0) return Transition.NONE

        if (isChangingConfigurations) {
            lastStopWasConfigurationChange = true
            return Transition.NONE
        }

        lastStopWasConfigurationChange = false
        wasInBackground = true
        return Transition.ENTER_BACKGROUND
    }
}
