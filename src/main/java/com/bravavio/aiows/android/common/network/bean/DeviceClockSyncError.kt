/*
 * Holds an optional error code and message, both null by default, as a ResultEnvelopeError.
 */
package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelopeError

data class DeviceClockSyncError(
    override val code: String? = null,
    override val message: String? = null
) : ResultEnvelopeError
