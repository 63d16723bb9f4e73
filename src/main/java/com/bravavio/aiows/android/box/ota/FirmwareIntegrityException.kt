/*
 * Signals a firmware image that fails its size or MD5 check.
 */
package com.bravavio.aiows.android.box.ota

import java.io.IOException

class FirmwareIntegrityException(val reason: Reason) : IOException(
    "firmware integrity check failed: $reason"
) {
    enum class Reason { SIZE, MD5 }
}
