/*
 * Logout result whose revoked flag stays null when the JSON omits it.
 */
package com.bravavio.aiows.android.common.network.bean

data class LogoutData(
    val revoked: Boolean? = null,
)
