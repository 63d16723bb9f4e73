/*
 * Unbind-identity reply payload; every field is optional and defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

data class UnbindIdentityData(
    val unbound: String? = null,
    val action: String? = null,
    val identities: IdentitiesData? = null
)
