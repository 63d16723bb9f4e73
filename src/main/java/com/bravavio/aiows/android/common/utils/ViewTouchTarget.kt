/*
 * Grows target's tap area to slot's bounds plus extraPx per side, after layout, only while slot
 * stays a direct child of attached root.
 */
package com.bravavio.aiows.android.common.utils

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

fun expandTouchTarget(root: View, slot: View, target: View, extraPx: Int) {
    root.post {
        if (!root.isAttachedToWindow || slot.parent !== root) return@post
        val hit = Rect()
        slot.getHitRect(hit)
        hit.inset(-extraPx, -extraPx)
        root.touchDelegate = TouchDelegate(hit, target)
    }
}
