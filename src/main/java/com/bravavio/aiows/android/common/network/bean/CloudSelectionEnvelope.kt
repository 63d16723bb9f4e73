/*
 * Generic response wrapper: success flag, payload of type T, optional error.
 */
package com.bravavio.aiows.android.common.network.bean

data class CloudSelectionEnvelope<T>(
    val success: Boolean,
    val data: T,
    val error: Error? = null
)
