/*
 * Lifecycle states a tool event can report: started, or produced result.
 */
package com.bravavio.aiows.android.common.network

enum class ToolState {
    START,
    RESULT,
}
