/*
 * Delivers recording event lines from raw payloads to callbacks; observe returns a handle whose
 * close unregisters, and dispatch can run alongside either.
 */
package com.ralsanix.ai.box.sdk.ble

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

internal class RecordingStateObservers {
    private val entries = CopyOnWriteArrayList<Entry>()

    fun observe(callback: (String, Long) -> Unit): AutoCloseable {
        val entry = Entry(callback)
        entries.add(entry)
        return AutoCloseable {
            // Clearing the flag first stops a dispatch already looping over an older list snapshot
            // from calling this callback.
            entry.active.set(false)
            entries.remove(entry)
        }
    }

    fun dispatch(payload: ByteArray, epoch: Long) {
        // Payloads over 1024 bytes are dropped whole.
        if (entries.isEmpty() || payload.size > 1024) return
        val text = String(payload, Charsets.UTF_8).substringBefore('\u0000')
        val lines = text.split('\r', '\n').filter {
            it.startsWith("MCU&EVT&REC&") && it.length <= 200
        }
        for (line in lines) {
            for (entry in entries) {
                // A throwing callback is swallowed so later callbacks and lines still run.
                if (entry.active.get()) runCatching { entry.callback(line, epoch) }
            }
        }
    }

    private class Entry(val callback: (String, Long) -> Unit) {
        val active = AtomicBoolean(true)
    }
}
