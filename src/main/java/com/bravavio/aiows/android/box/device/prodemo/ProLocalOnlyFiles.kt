/*
 * Keeps, for each device MAC, a persistent set of recording names that the backend has marked
 * local-only, and uses it to drop those files from an import list. filterImport decides whether a
 * check is needed. resolve then asks the backend in chunks under an owner-and-binding guard,
 * decode validates each reply against the names sent, and remember merges the result into
 * SharedPreferences. Stored sets only grow, since no code here removes a name.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.cellular.CellularUploadEntry
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProLocalOnlyFiles {
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("pro_local_only_files", Context.MODE_PRIVATE)

    /**
     * Strips colons and hyphens and lowercases, so "AA:BB:CC:DD:EE:FF" and "aa-bb-cc-dd-ee-ff"
     * share the key "aabbccddeeff". Anything other than 12 hex digits throws
     * IllegalArgumentException.
     */
    private fun key(mac: String): String {
        val value = mac.replace(":", "").replace("-", "").lowercase()
        require(Regex("[a-f0-9]{12}").matches(value))
        return value
    }

    /**
     * Matches names such as "12345678901234_123.mp3": 14 digits, an underscore, 3 to 10 digits,
     * then ".mp3".
     */
    fun validName(name: String): Boolean =
        Regex("[0-9]{14}_[0-9]{3,10}\\.mp3").matches(name)

    /**
     * Synchronized on the object so concurrent read-merge-write cycles cannot lose each other's
     * names.
     */
    @Synchronized
    fun remember(context: Context, mac: String, names: Set<String>) {
        check(names.all(::validName))
        val store = prefs(context)
        val k = key(mac)
        // The union builds a new set, so the instance returned by getStringSet is never modified
        // in place.
        val merged = (store.getStringSet(k, emptySet()).orEmpty() + names).toSet()
        // commit() is synchronous, and a false result throws, so callers never continue as if the
        // names were saved.
        check(store.edit().putStringSet(k, merged).commit()) { "监听文件保护未能保存，暂不能切换上传模式" }
    }

    fun remembered(context: Context, mac: String): Set<String> =
        prefs(context).getStringSet(key(mac), emptySet()).orEmpty().toSet()

    /**
     * Yields a target only for a device confirmed as HERA_CARD_PRO, using the bound entry whose
     * MAC matches case-insensitively. Otherwise it returns null.
     */
    private fun boundTarget(manager: BleDeviceManager, mac: String): CellularUploadTarget? {
        val model =
            manager.confirmedDeviceModelFor(DeviceType.HERA_CLIP, mac) ?: return null
        if (model != DeviceModel.HERA_CARD_PRO) return null
        val bound = manager.boundDevices.value
            .firstOrNull { it.fullMac.equals(mac, ignoreCase = true) }
        return CellularUploadEntry.targetOf(bound, true)
    }

    suspend fun resolve(context: Context, mac: String, names: Set<String>): Set<String> =
        withContext(Dispatchers.IO) {
            check(names.all(::validName)) { "设备文件名无效，不能核对监听保护" }
            // An empty request returns before any binding, account or network work.
            if (names.isEmpty()) return@withContext emptySet()
            val manager = BleDeviceManager.getInstance(context)
            val initialTarget = boundTarget(manager, mac)
                ?: throw IllegalStateException("设备绑定未就绪，暂不能核对监听文件")
            val gates = AccountEpochGates.get(context)
            val owner = gates.snapshot().ownerFingerprint
            // Throws if no owner fingerprint is present.
            val token = checkNotNull(owner?.let { gates.capture(it) })
            val auth = HybridAuthManager.getInstance(context)
            if (auth.getTokenManager().getCurrentSession()?.isExpiringSoon == true ||
                auth.getAuthToken() == null
            ) {
                auth.refreshToken()
            }

            // The owner and binding captured at the start must still hold;
            // the access token is read fresh for each request.
            fun valid(): Boolean =
                gates.isTokenValid(token) &&
                    boundTarget(manager, mac) == initialTarget
            val target = initialTarget

            check(valid())
            val client = ProLiveClient(::valid, { auth.getAuthToken() })
            try {
                // Seeds the result with names already remembered, so a name stays protected even
                // if a later reply reports it as false.
                val out = remembered(context, mac).intersect(names).toMutableSet()
                // For example, 250 names become three requests of 100, 100 and 50.
                for (chunk in names.chunked(100)) {
                    val files = JsonArray()
                    chunk.forEach { name ->
                        files.add(JsonObject().apply {
                            addProperty("recording_dir", "HERA")
                            addProperty("file_name", name)
                        })
                    }
                    val body = JsonObject().apply { add("files", files) }
                    val response = client.json(
                        "/v3/devices/${target.deviceId}/demo-ingress/local-only-files/check",
                        body = body,
                    )
                    // Discard the response if the owner or the binding changed meanwhile.
                    check(valid())
                    out += decode(response, target.deviceId, chunk.toSet())
                }
                // The set is saved only after every chunk succeeds, so a failure partway through
                // persists nothing.
                check(valid())
                remember(context, mac, out)
                out.toSet()
            } finally {
                // Closes the client on both success and failure.
                client.close()
            }
        }

    /**
     * Rejects the reply unless device_id matches and the files count equals the number of names
     * sent. Each entry must name a sent file exactly once, carry recording_dir "HERA" and have a
     * boolean local_only. Only names flagged true are returned.
     */
    fun decode(
        data: JsonObject,
        deviceId: Int,
        expected: Set<String>,
    ): Set<String> {
        check(ProLiveWire.integer(data, "device_id") == deviceId.toLong())
        val files = data.getAsJsonArray("files") ?: error("缺少监听文件核对结果")
        check(files.size() == expected.size)
        val seen = linkedSetOf<String>()
        val localOnly = linkedSetOf<String>()
        files.forEach { el ->
            val file = el.asJsonObject
            val name = ProLiveWire.string(file, "file_name") ?: error("缺少文件名")
            check(name in expected && seen.add(name) &&
                ProLiveWire.string(file, "recording_dir") == "HERA")
            val flag = file.get("local_only")
            check(flag != null && flag.isJsonPrimitive && flag.asJsonPrimitive.isBoolean)
            if (flag.asBoolean) localOnly += name
        }
        check(seen == expected)
        return localOnly
    }

    suspend fun filterImport(
        context: Context,
        mac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>,
    ): List<DeviceFileSyncManager.DeviceFile> {
        if (files.isEmpty()) return files
        val manager = BleDeviceManager.getInstance(context)
        // A null MAC, or one that key rejects, counts as having nothing remembered.
        val rememberedLocal = mac?.let { runCatching { remembered(context, it) }.getOrNull() }.orEmpty()
        val model = manager.confirmedDeviceModelFor(DeviceType.HERA_CLIP, mac)
        val hasCachedDevice = model != null
        val isPro = model == DeviceModel.HERA_CARD_PRO
        val mayContainLocalHera = files.any { it.dir == "HERA" && validName(it.fileName) }
        // With no known model, valid HERA names alone are enough to ask the backend before import.
        if (!isPro && rememberedLocal.isEmpty() && (hasCachedDevice || !mayContainLocalHera)) return files
        if (mac.isNullOrBlank()) error("设备身份未确认，暂不能导入")
        val resolved = resolve(
            context,
            mac,
            files.filter { it.dir == "HERA" && validName(it.fileName) }
                .map { it.fileName }
                .toSet(),
        )
        // Removes only HERA-directory files whose names resolved as local-only, and keeps every
        // other file in order.
        return files.filterNot { it.dir == "HERA" && it.fileName in resolved }
    }
}
