/*
 * Identifies a deletion copy by proof, account epoch and binding, with upload key and size filled
 * in later.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20AutomaticDeletionCopy(
    val proofId: String,
    val accountEpoch: Long,
    val bindingDeviceId: Int,
    val bindingOperationId: String?,
    val objectKey: String? = null,
    val uploadedBytes: Long? = null,
) {
    /**
     * Returns a filled copy only if all four identity fields equal expected's (two null operation
     * ids match), key is non-blank and bytes positive; otherwise null.
     */
    fun acceptUpload(
        expected: Mr20AutomaticDeletionCopy,
        key: String,
        bytes: Long,
    ): Mr20AutomaticDeletionCopy? = if (
        proofId == expected.proofId &&
        accountEpoch == expected.accountEpoch &&
        bindingDeviceId == expected.bindingDeviceId &&
        bindingOperationId == expected.bindingOperationId &&
        key.isNotBlank() &&
        bytes > 0L
    ) copy(objectKey = key, uploadedBytes = bytes) else null
}
