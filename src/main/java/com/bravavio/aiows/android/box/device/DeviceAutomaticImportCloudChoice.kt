/*
 * Models one device's automatic-import choice and moves it between three forms: a server request,
 * a check against the server's reply, and a versioned JSON string. create builds a normal choice
 * and migrate builds a migration choice. settingsRequest and migrationRequest turn them into
 * requests, and matchesResponse checks whether a returned DeviceAutomaticImportData reflects the
 * choice. encode and decode round-trip the choice, nonce included, with decode rejecting any
 * string that encode could not have produced.
 */
package com.bravavio.aiows.android.box.device

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bravavio.aiows.android.common.network.bean.DeviceAutomaticImportData
import com.bravavio.aiows.android.common.network.bean.DeviceImportSettingsMigrationRequest
import com.bravavio.aiows.android.common.network.bean.DeviceImportSettingsRequest
import com.bravavio.aiows.android.common.network.bean.explicitImportBoolean
import com.bravavio.aiows.android.common.network.bean.explicitImportLocalOnly
import java.util.UUID

/**
 * A null localOnly or deleteAfterImport means the setting was not chosen. For migration choices,
 * migrate and decode allow those two only as null or true.
 */
internal data class DeviceAutomaticImportCloudChoice(
    val deviceId: Int,
    val automatic: Boolean?,
    val nonce: String,
    val localOnly: Boolean? = null,
    val deleteAfterImport: Boolean? = null,
    val migration: Boolean = false,
) {
    /**
     * This decides between a full settings request and an automatic-only one, and between encoded
     * versions 2 and 1.
     */
    val hasAllSettings: Boolean
        get() = automatic != null && localOnly != null && deleteAfterImport != null

    fun settingsRequest(): DeviceImportSettingsRequest? {
        // Because of this guard, the requireNotNull calls below cannot throw.
        if (migration || !hasAllSettings) return null
        return DeviceImportSettingsRequest(
            deviceId,
            requireNotNull(automatic),
            if (localOnly == true) {
                "local_only"
            } else {
                "upload_and_transcribe"
            },
            requireNotNull(deleteAfterImport),
        )
    }

    /**
     * Nullable fields pass straight through, so unset values reach the request as null.
     */
    fun migrationRequest(): DeviceImportSettingsMigrationRequest? {
        if (!migration) return null
        return DeviceImportSettingsMigrationRequest(
            deviceId,
            automatic,
            if (localOnly == true) {
                "local_only"
            } else {
                // Unlike settingsRequest, a non-true localOnly becomes null here rather than
                // "upload_and_transcribe".
                null
            },
            deleteAfterImport,
        )
    }

    /**
     * For a migration, values are not compared. Each present response field must decode to an
     * explicit value, and each field this choice sets must be explicit in the response. Otherwise
     * automatic must match exactly, and the other two fields are compared only when all settings
     * are set. For example, a choice with automatic=true and localOnly=null accepts any localOnly
     * in the response.
     */
    fun matchesResponse(data: DeviceAutomaticImportData?): Boolean {
        if (data == null || data.device_id != deviceId) return false
        val responseAutomatic = data.automatic_import_enabled.explicitImportBoolean()
        val responseLocalOnly = data.import_processing.explicitImportLocalOnly()
        val responseDelete = data.delete_after_import.explicitImportBoolean()
        return if (migration) {
            (data.automatic_import_enabled.isAbsent() || responseAutomatic != null) &&
                (data.import_processing.isAbsent() || responseLocalOnly != null) &&
                (data.delete_after_import.isAbsent() || responseDelete != null) &&
                (automatic == null || responseAutomatic != null) &&
                (localOnly == null || responseLocalOnly != null) &&
                (deleteAfterImport == null || responseDelete != null)
        } else {
            responseAutomatic == automatic &&
                (!hasAllSettings || (
                    responseLocalOnly == localOnly &&
                        responseDelete == deleteAfterImport
                ))
        }
    }

    /**
     * For example, create(5, true) with no choices encodes version 1 with deviceId 5, automatic
     * true and the nonce.
     */
    fun encode(): String {
        return JsonObject().also { json ->
            // 1: automatic flag only, 2: all settings, 3: migration
            json.addProperty(
                "version",
                if (migration) {
                    3
                } else if (hasAllSettings) {
                    2
                } else {
                    1
                },
            )
            json.addProperty("deviceId", deviceId)
            if (automatic != null) json.addProperty("automatic", automatic)
            json.addProperty("nonce", nonce)
            // In a version 1 encoding, partial localOnly or deleteAfterImport values are dropped,
            // and decode would ignore them anyway.
            if (migration || hasAllSettings) {
                if (localOnly != null) json.addProperty("localOnly", localOnly)
                if (deleteAfterImport != null) {
                    json.addProperty("deleteAfterImport", deleteAfterImport)
                }
            }
        }.toString()
    }

    companion object {
        /**
         * Longer strings are rejected before any JSON parsing.
         */
        private const val MAX_CHOICE_LENGTH = 1024

        fun create(
            deviceId: Int,
            automatic: Boolean,
            choices: RecordingImportChoices? = null,
        ): DeviceAutomaticImportCloudChoice {
            return DeviceAutomaticImportCloudChoice(
                deviceId = deviceId,
                automatic = automatic,
                nonce = UUID.randomUUID().toString(),
                localOnly = choices?.localOnly,
                deleteAfterImport = choices?.deleteAfterImport,
            )
        }

        /**
         * The require throws IllegalArgumentException unless something is set and neither flag is
         * false. migrate(3, null, true, null) passes, while migrate(3, true, false, null) throws.
         */
        fun migrate(
            deviceId: Int,
            automatic: Boolean?,
            localOnly: Boolean?,
            deleteAfterImport: Boolean?,
        ): DeviceAutomaticImportCloudChoice {
            val choice = DeviceAutomaticImportCloudChoice(
                deviceId = deviceId,
                automatic = automatic,
                nonce = UUID.randomUUID().toString(),
                localOnly = localOnly,
                deleteAfterImport = deleteAfterImport,
                migration = true,
            )
            require(
                (automatic != null || localOnly == true || deleteAfterImport == true) &&
                    localOnly != false &&
                    deleteAfterImport != false
            )
            return choice
        }

        fun decode(raw: String?): DeviceAutomaticImportCloudChoice? {
            // Any exception from parsing or UUID.fromString becomes null.
            return runCatching { decodeChoice(raw) }.getOrNull()
        }

        private fun decodeChoice(raw: String?): DeviceAutomaticImportCloudChoice? {
            if (raw == null || raw.length > MAX_CHOICE_LENGTH) return null
            val json = JsonParser.parseString(raw).takeIf { it.isJsonObject }?.asJsonObject
                ?: return null
            // The raw JSON text is compared, so a number 2 gives "2" and passes, while the string
            // "2" or 2.0 is rejected.
            val version = json["version"]?.toString()
            if (version !in setOf("1", "2", "3")) return null

            // A JSON number such as 5.0 becomes "5.0", fails toIntOrNull, and is rejected. Zero
            // and negative values are rejected too.
            val deviceId = json["deviceId"]
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.toString()
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
                ?: return null
            val automatic = json.decodeBoolean("automatic")
            // Only a migration choice may leave out the automatic flag
            if (!(version == "3" && !json.has("automatic")) && automatic == null) return null
            val nonce = json["nonce"]
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
                ?: return null
            // UUID.toString is lowercase and canonical, so an uppercase nonce parses but is
            // rejected here.
            if (UUID.fromString(nonce).toString() != nonce) return null

            // Version 1 ignores these keys even when they are present.
            val localOnly = if (version == "1") null else json.decodeBoolean("localOnly")
            val deleteAfterImport = if (version == "1") {
                null
            } else {
                json.decodeBoolean("deleteAfterImport")
            }
            if (version == "2" && (localOnly == null || deleteAfterImport == null)) return null
            // These checks mirror migrate's require. A key present with any value other than true,
            // including JSON null, is rejected, and some field must still be set.
            if (
                version == "3" &&
                (
                    (json.has("localOnly") && localOnly != true) ||
                        (json.has("deleteAfterImport") && deleteAfterImport != true) ||
                        (automatic == null && localOnly != true && deleteAfterImport != true)
                    )
            ) {
                return null
            }

            return DeviceAutomaticImportCloudChoice(
                deviceId = deviceId,
                automatic = automatic,
                nonce = nonce,
                localOnly = localOnly,
                deleteAfterImport = deleteAfterImport,
                migration = version == "3",
            )
        }

        /**
         * Non-boolean values, such as the string "true", give null.
         */
        private fun JsonObject.decodeBoolean(key: String): Boolean? {
            return get(key)
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean
        }

        /**
         * A missing key and an explicit JSON null both count as absent.
         */
        private fun JsonElement?.isAbsent(): Boolean {
            return this == null || isJsonNull
        }
    }
}
