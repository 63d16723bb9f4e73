package com.bravavio.aiows.android.box.filesync

/**
 * Session identity at the moment one catalog-check review command was published.
 * A completion matches only when both the scope and the session epoch are unchanged.
 */
data class DeviceCatalogCheckIdentity(
    val scope: DeviceImportPresentationScope,
    val sessionEpoch: Long,
) {
    /**
     * A null current epoch never equals the stored non-null epoch, so a completion arriving with
     * no live session never matches.
     */
    fun matches(currentScope: DeviceImportPresentationScope?, currentSessionEpoch: Long?): Boolean =
        scope == currentScope && currentSessionEpoch == sessionEpoch
}
