package com.bravavio.aiows.android.box.device.prodemo

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Runs start and stop with the owner's start and stop lifecycle events. */
internal object ProPageLifecycle {
    /**
     * Adds an observer each call, so binding twice runs start and stop twice; an owner already
     * started gets onStart at once.
     */
    fun bind(owner: LifecycleOwner, start: () -> Unit, stop: () -> Unit) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                start()
            }

            override fun onStop(owner: LifecycleOwner) {
                stop()
            }
        })
    }
}
