/*
 * Builds FirmwareHomePromptReceipts backed by a private SharedPreferences file, where each key is
 * a boolean flag that defaults to false and is only ever set to true; commit writes synchronously.
 */
package com.bravavio.aiows.android.box.ota

import android.content.Context

internal object FirmwareHomePromptReceiptStore {
    fun open(context: Context): FirmwareHomePromptReceipts {
        val preferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return FirmwareHomePromptReceipts(
            read = { key -> preferences.getBoolean(key, false) },
            write = { keys ->
                val editor = preferences.edit()
                keys.forEach { key -> editor.putBoolean(key, true) }
                editor.commit()
            },
        )
    }

    private const val PREFERENCES = "firmware_home_prompt_v1"
}
