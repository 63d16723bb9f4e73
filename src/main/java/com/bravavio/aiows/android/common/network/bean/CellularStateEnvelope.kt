/*
 * Wraps a CellularStateBean result with a success flag and an optional CellularApiError, to fit
 * ResultEnvelope.
 */
package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelope

data class CellularStateEnvelope(
    override val success: Boolean = false,
    override val data: CellularStateBean? = null,
    override val error: CellularApiError? = null,
) : ResultEnvelope<CellularStateBean>
