/*
 * An IllegalStateException with a fixed message stating that the device deletion channel is busy.
 */
package com.bravavio.aiows.android.box.filesync

internal class DeviceDeletionBusyException : IllegalStateException("Device deletion channel is busy")
