/*
 * Lists what an event needs before it is logged; identity defaults to required.
 */
package com.bravavio.aiows.android.common.log

data class TransferEventContract(
    val requiredFields: Set<String>,
    val requiresFile: Boolean,
    val requiresIdentity: Boolean = true,
    val requiresExceptionClass: Boolean = false
)
