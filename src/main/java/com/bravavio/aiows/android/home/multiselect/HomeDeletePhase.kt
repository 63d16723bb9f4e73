/*
 * Phases of a home delete record; CANCELLED records never authorize observing originals.
 */
package com.bravavio.aiows.android.home.multiselect

enum class HomeDeletePhase {
    UNDO,
    READY,
    DISPATCHING,
    UNKNOWN,
    ACCEPTED,
    ATTENTION,
    COMPLETE,
    CANCELLED,
    EXPIRED,
    VERIFIED_CURRENT
}
