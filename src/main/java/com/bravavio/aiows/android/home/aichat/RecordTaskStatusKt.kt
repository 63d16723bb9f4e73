@file:JvmName("RecordTaskStatusKt")

package com.bravavio.aiows.android.home.aichat

import android.content.Context
import com.bravavio.aiows.android.common.network.bean.Message

/** User-visible text for a message, preferring locale-aware rendering for structured statuses. */
internal fun Message.TextMessage.localizedText(context: Context): String =
    recordTaskStatus?.render { context.getString(it) } ?: text.orEmpty()
