package com.bravavio.aiows.android.box.device

enum class DeviceModel {
    HERA_CARD,
    HERA_CARD_PRO,
    HERA_BOND,
    UNKNOWN;

    /** Only HERA Card Pro supports cellular upload. */
    val supportsCellularUpload: Boolean get() = this == HERA_CARD_PRO

    companion object {
        /** Parses a HERA model name case-insensitively; anything else is UNKNOWN. */
        fun fromApiValue(raw: String?): DeviceModel = when (raw?.trim()?.lowercase()) {
            "hera_card" -> HERA_CARD
            "hera_card_pro" -> HERA_CARD_PRO
            "hera_bond" -> HERA_BOND
            else -> UNKNOWN
        }

        /**
         * Resolves one device's model from its reported model value and its category.
         * A model that doesn't fit the category is UNKNOWN; an MR20 without a model is HERA_BOND.
         */
        fun forDevice(raw: String?, type: DeviceType): DeviceModel = when (type) {
            // A HERA_CLIP only ever resolves to a card model; HERA_BOND reported here becomes
            // UNKNOWN.
            DeviceType.HERA_CLIP -> fromApiValue(raw).takeIf {
                it == HERA_CARD || it == HERA_CARD_PRO
            } ?: UNKNOWN
            DeviceType.MR20 -> when {
                // Only a null value defaults to HERA_BOND; a blank or unrecognised value is
                // UNKNOWN.
                raw == null -> HERA_BOND
                else -> fromApiValue(raw).takeIf { it == HERA_BOND } ?: UNKNOWN
            }
            DeviceType.LEGACY_EARPHONES,
            DeviceType.UNKNOWN -> UNKNOWN
        }
    }
}
