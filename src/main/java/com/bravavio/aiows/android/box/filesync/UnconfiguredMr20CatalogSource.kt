/*
 * Acts as the engine's default catalog source when none is supplied: enumerate returns a NOT_READY
 * failure with a zeroed placeholder identity.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

internal object UnconfiguredMr20CatalogSource : Mr20CatalogSource {
    override suspend fun enumerate(): Mr20CatalogResult = Mr20CatalogResult.Failure(
        ProtocolFailure(
            Mr20CatalogRequestIdentity(0L, DeviceType.MR20, "unavailable", 0L, 0L),
            ProtocolFailure.Reason.NOT_READY,
            "MR20 catalog source is not configured"
        )
    )
}
