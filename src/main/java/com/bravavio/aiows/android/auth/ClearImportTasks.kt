/*
 * Gets the ImportTaskStore bound to the given context and calls its clearForAccountSwitch.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.ImportTaskStore

internal fun clearImportTasks(context: Context) {
    ImportTaskStore.forContext(context).clearForAccountSwitch()
}
