/*
 * Value with a required status, while policyVersion, decidedAt and source may be null.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusPrivacy(
    val status: String,
    val policyVersion: Int?,
    val decidedAt: String?,
    val source: String?,
)
