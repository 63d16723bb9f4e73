/*
 * Reports every BLE data-progress event as not handled, ignoring its contents.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun bleProgressNotHandled(progress: Mr20BleDataProgress): Boolean = false
