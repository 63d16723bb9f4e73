/*
 * Maps a device's type and model to the recommended recording retention and to the string
 * resources its retention screens show. forDevice checks the type first: an MR20 gets a variant of
 * STANDARD with bond wording, and every other type, including null, falls through to forModel.
 * forModel picks one of the two presets, which are built once in the companion and shared by every
 * caller.
 */
package com.bravavio.aiows.android.box.device

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

/**
 * Recording-retention copy for a device: the recommended retention plus the string resources
 * shown in the preference and retention screens.
 */
data class DeviceRetentionCopy(
    val recommended: DeviceRecordingRetention,
    @StringRes val prefNote: Int,
    @StringRes val prefKeepTitle: Int,
    @StringRes val prefKeepDesc: Int,
    @StringRes val prefDeleteTitle: Int,
    @StringRes val scopeNote: Int,
    @StringRes val keepDesc: Int,
    @StringRes val keepHint: Int,
    @StringRes val deleteHint: Int,
) {
    companion object {
        /**
         * STANDARD is returned for a null model or any model without its own preset, and it
         * recommends keeping recordings on the device.
         */
        private val STANDARD =
            DeviceRetentionCopy(
                recommended = DeviceRecordingRetention.KEEP_ON_DEVICE,
                prefNote = R.string.device_pref_recording_note,
                prefKeepTitle = R.string.device_pref_keep_title,
                prefKeepDesc = R.string.device_pref_keep_desc,
                prefDeleteTitle = R.string.device_pref_delete_title,
                scopeNote = R.string.device_retention_scope_note,
                keepDesc = R.string.device_retention_keep_desc,
                keepHint = R.string.device_retention_keep_hint,
                deleteHint = R.string.device_retention_delete_hint,
            )

        /**
         * CARD_PRO differs from STANDARD in two ways: it recommends DELETE_AFTER_SYNC, and it uses
         * the _pro variant of every string.
         */
        private val CARD_PRO =
            DeviceRetentionCopy(
                recommended = DeviceRecordingRetention.DELETE_AFTER_SYNC,
                prefNote = R.string.device_pref_recording_note_pro,
                prefKeepTitle = R.string.device_pref_keep_title_pro,
                prefKeepDesc = R.string.device_pref_keep_desc_pro,
                prefDeleteTitle = R.string.device_pref_delete_title_pro,
                scopeNote = R.string.device_retention_scope_note_pro,
                keepDesc = R.string.device_retention_keep_desc_pro,
                keepHint = R.string.device_retention_keep_hint_pro,
                deleteHint = R.string.device_retention_delete_hint_pro,
            )

        /** MR20 devices get the bond-specific wording; other devices are picked by model. */
        fun forDevice(
            type: DeviceType?,
            model: DeviceModel?,
        ): DeviceRetentionCopy =
            when (type) {
                // Type wins over model, so an MR20 gets this copy whatever model is passed. The
                // copy keeps recommended, prefKeepTitle and prefDeleteTitle from STANDARD. One
                // bond string fills both prefNote and scopeNote, and device_bond_keep_desc fills
                // prefKeepDesc, keepDesc and keepHint.
                DeviceType.MR20 ->
                    STANDARD.copy(
                        prefNote = R.string.device_bond_retention_scope,
                        prefKeepDesc = R.string.device_bond_keep_desc,
                        scopeNote = R.string.device_bond_retention_scope,
                        keepDesc = R.string.device_bond_keep_desc,
                        keepHint = R.string.device_bond_keep_desc,
                        deleteHint = R.string.device_bond_delete_desc,
                    )
                else -> forModel(model)
            }

        /**
         * Callers can pick by model alone here, which skips the MR20 type check.
         */
        fun forModel(model: DeviceModel?): DeviceRetentionCopy =
            when (model) {
                // Only an exact HERA_CARD_PRO match gets this preset.
                DeviceModel.HERA_CARD_PRO -> CARD_PRO
                else -> STANDARD
            }
    }
}
