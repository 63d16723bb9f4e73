/*
 * Enumerates four send receipt outcomes, from acknowledged through not sent.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceDeletionReceipt { ACKNOWLEDGED, REJECTED, UNKNOWN, NOT_SENT }
