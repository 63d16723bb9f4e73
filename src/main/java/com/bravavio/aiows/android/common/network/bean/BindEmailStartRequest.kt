package com.bravavio.aiows.android.common.network.bean

/** Asks for a code that binds this email to the signed-in account. */
data class BindEmailStartRequest(
    val email: String,
)
