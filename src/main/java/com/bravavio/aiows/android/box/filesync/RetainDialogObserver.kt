/*
 * Dismisses the held dialog when its lifecycle owner is destroyed, then unregisters itself so the
 * owner keeps no reference to it.
 */
package com.bravavio.aiows.android.box.filesync

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.bravavio.aiows.android.common.dialog.FigDialog

private class RetainDialogObserver(private val dialog: FigDialog) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        dialog.dismiss()
        owner.lifecycle.removeObserver(this)
    }
}
