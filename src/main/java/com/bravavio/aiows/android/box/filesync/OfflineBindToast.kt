/*
 * Shows the given reason as a short toast through the service's application context.
 */
package com.bravavio.aiows.android.box.filesync

import android.widget.Toast

fun FileSyncService.showOfflineBindToast(reason: String) =
    Toast.makeText(applicationContext, reason, Toast.LENGTH_SHORT).show()
