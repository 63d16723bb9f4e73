package com.bravavio.aiows.android.box.filesync

/**
 * Deletion authority bound to a confirmation, an account epoch and a device binding.
 */
data class LocalAutomaticDeletionGrant(
    val confirmation: String,
    val accountEpoch: Long,
    val bindingDeviceId: Int,
    val bindingOperationId: String?,
) {
    /**
     * A blank confirmation, a null current confirmation or a device id of 0 or below never
     * matches; a null operation id matches only a null binding.
     */
    fun matches(
        currentConfirmation: String?,
        epoch: Long,
        deviceId: Int?,
        operationId: String?,
    ): Boolean =
        confirmation.isNotBlank() && confirmation == currentConfirmation &&
            accountEpoch == epoch && bindingDeviceId > 0 &&
            bindingDeviceId == deviceId && bindingOperationId == operationId
}
