/*
 * Invokes the supplied suspending request once and returns its response unchanged.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.common.network.bean.UnbindIdentityResponse

internal suspend fun unbindIdentityResponse(
    request: suspend () -> UnbindIdentityResponse,
): UnbindIdentityResponse = request()
