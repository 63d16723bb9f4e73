/*
 * Reads a fixed group of stored import settings for one device key and one retention key, checks
 * each value's type and format, and keeps them in an immutable snapshot. Any failed check, or any
 * exception from readSelected, makes the whole read Unavailable instead of producing a partial
 * snapshot. The derived properties turn the raw flags into answers where null means no settled
 * decision.
 */
package com.bravavio.aiows.android.box.device

import java.util.UUID

internal data class DeviceImportSettingsMigrationSnapshot(
    val automatic: Boolean?, val confirmed: Boolean?, val pairingPending: Boolean?,
    val cloudApplyPending: Boolean?, val localOnly: Boolean?, val localOnlyPending: Boolean?,
    internal val retention: Boolean?, val retentionPending: Boolean?, val retentionConfirmation: String?,
    internal val bindingId: Int?, val assessedBindingId: Int?, val pending: DeviceAutomaticImportCloudChoice?
) {
    /**
     * Ready when no pending flag is true. A missing (null) flag counts as false, so an empty store
     * is ready.
     */
    val ready = pairingPending != true && cloudApplyPending != true &&
        localOnlyPending != true && retentionPending != true
    /**
     * The automatic value counts only once confirmed is true; otherwise this is null.
     */
    val explicitAutomatic = automatic.takeIf { confirmed == true }
    /**
     * Yields true or null, never false. localOnlyPending must be stored as false, so a missing
     * pending flag leaves the choice unsettled.
     */
    val explicitLocalOnly = (localOnly == true && localOnlyPending == false).takeIf { it }
    /**
     * Also true or null: it needs the retention flag, a non-empty confirmation and no pending
     * local copy.
     */
    val explicitDeletion = (retention == true &&
        retentionConfirmation != null && retentionConfirmation.isNotEmpty() &&
        retentionPending != true).takeIf { it }

    companion object {
        /**
         * If key equals retentionKey, those two names collapse in the set, leaving 11 entries.
         */
        fun keys(key: String, retentionKey: String): Set<String> = linkedSetOf(
            key, "${key}_confirmed", "${key}_pairing_pending", "${key}_cloud_apply_pending",
            "${key}_local_only", "${key}_local_only_pending", retentionKey,
            "${retentionKey}_local_copy_pending", "${retentionKey}_local_copy_confirmation",
            "${key}_cloud_binding_id", "${key}_settings_migration_binding", "${key}_cloud_pending"
        )

        fun read(key: String, retentionKey: String, readSelected: (Set<String>) -> Map<String, Any?>): Read =
            runCatching {
                val values = readSelected(keys(key, retentionKey))
                // A missing value gives null; a value of the wrong type fails require, which
                // runCatching turns into Unavailable.
                fun bool(name: String): Boolean? = values[name]?.let { require(it is Boolean); it }
                fun string(name: String): String? = values[name]?.let { require(it is String); it }
                val confirmed = bool("${key}_confirmed")
                require(confirmed != true || bool(key) != null)
                val confirmation = string("${retentionKey}_local_copy_confirmation")
                // The confirmation must survive a UUID round trip unchanged. An upper-case UUID
                // fails because UUID.toString prints lower case.
                require(confirmation.isNullOrEmpty() || UUID.fromString(confirmation).toString() == confirmation)
                // Ids must be positive; when empty is allowed, a blank value means no id.
                fun id(name: String, empty: Boolean = false): Int? = string(name)?.let {
                    // Example: "12" gives 12, while "0", "-4" or "x" fail.
                    if (empty && it.isEmpty()) null
                    else requireNotNull(it.toIntOrNull()?.takeIf { value -> value > 0 })
                }
                // An empty stored choice means none. A non-empty one that decode rejects makes the
                // read Unavailable.
                val choice = string("${key}_cloud_pending")?.takeIf(String::isNotEmpty)?.let {
                    requireNotNull(DeviceAutomaticImportCloudChoice.decode(it))
                }
                Read.Ready(DeviceImportSettingsMigrationSnapshot(
                    bool(key), confirmed, bool("${key}_pairing_pending"),
                    bool("${key}_cloud_apply_pending"), bool("${key}_local_only"),
                    bool("${key}_local_only_pending"), bool(retentionKey),
                    bool("${retentionKey}_local_copy_pending"), confirmation,
                    id("${key}_cloud_binding_id"), id("${key}_settings_migration_binding", true), choice
                ))
            }.getOrDefault(Read.Unavailable)
    }

    sealed interface Read {
        data class Ready(val snapshot: DeviceImportSettingsMigrationSnapshot) : Read
        data object Unavailable : Read
    }
}
