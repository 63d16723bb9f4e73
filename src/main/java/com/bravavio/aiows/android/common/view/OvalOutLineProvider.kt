package com.bravavio.aiows.android.common.view

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips a view (an avatar) to the oval inscribed in its bounds. */
class OvalOutLineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}
