/*
 * Classifies a Wi-Fi activation as either proactive or explicit, nothing else.
 */
package com.bravavio.aiows.android.box.filesync

internal enum class WifiActivationDecision {
    PROACTIVE, EXPLICIT
}
