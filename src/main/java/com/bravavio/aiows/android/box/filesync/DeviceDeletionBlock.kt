/*
 * Enumerates the conditions under which a device deletion is blocked; the constants carry no data
 * or behaviour of their own.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceDeletionBlock {
    OFFLINE,
    NETWORK,
    IMPORT,
    RECORDING,
    OTA,
    USB,
    CATALOG,
    IDENTITY,
    COPY,
    CARD_OPERATION,
    CARD_NOT_RECOVERABLE,
    ACCOUNT_CHANGED,
    CARD_STATE,
    AUTHORIZATION,
    CHANNEL,
}
