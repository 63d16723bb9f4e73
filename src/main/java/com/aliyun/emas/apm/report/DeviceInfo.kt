/*
 * Describes the device a report comes from and maps each field to a fixed JSON key in both
 * directions. toJson and fromJson share the KEY_ constants, so renaming a key changes both the
 * written format and the expected format at once.
 */
package com.aliyun.emas.apm.report

import org.json.JSONObject

data class DeviceInfo(
    val brand: String,
    val model: String,
    // 系统版本
    val version: String,
    // 系统语言
    val language: String,
    // 分辨率： 1080*1920
    val resolution: String,
    // 系统位数 32 等
    val arch: Int,
    // cpus
    val cores: Int,
    // 运行内存
    val ram: Long,
    // 磁盘空间
    val diskSpace: Long,
    // 是否模拟器
    val simulator: Boolean,
    // 状态
    val state: Int,

    val manufacturer: String,

    val modelClass: String,
    // 是否ROOT
    val jailbroken: Boolean
) {

    /**
     * 转成json
     * @return JSONObject
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(KEY_BRAND, brand)
        jsonObject.put(KEY_MODEL, model)
        // The os key is always written as Android and has no matching field, so fromJson never
        // reads it back.
        jsonObject.put(KEY_OS, "Android")
        jsonObject.put(KEY_VERSION, version)
        jsonObject.put(KEY_LANGUAGE, language)
        jsonObject.put(KEY_RESOLUTION, resolution)
        jsonObject.put(KEY_ARCH, arch)
        jsonObject.put(KEY_CORES, cores)
        // ram and diskSpace are put as longs. Values beyond the int range round-trip because
        // fromJson also reads them with getLong.
        jsonObject.put(KEY_RAM, ram)
        jsonObject.put(KEY_DISK_SPACE, diskSpace)
        // simulator and jailbroken are stored as JSON booleans. getBoolean reads them back and
        // also accepts the strings true and false.
        jsonObject.put(KEY_SIMULATOR, simulator)
        jsonObject.put(KEY_STATE, state)
        jsonObject.put(KEY_MANUFACTURER, manufacturer)
        jsonObject.put(KEY_MODEL_CLASS, modelClass)
        jsonObject.put(KEY_JAILBROKEN, jailbroken)
        return jsonObject
    }

    companion object {
        const val KEY_BRAND = "brand"
        const val KEY_MODEL = "model"
        const val KEY_OS = "os"
        const val KEY_VERSION = "version"
        const val KEY_LANGUAGE = "language"
        const val KEY_RESOLUTION = "resolution"
        const val KEY_ARCH = "arch"
        const val KEY_CORES = "cores"
        const val KEY_RAM = "ram"
        const val KEY_DISK_SPACE = "diskSpace"
        const val KEY_SIMULATOR = "simulator"
        const val KEY_STATE = "state"
        const val KEY_MANUFACTURER = "manufacturer"
        const val KEY_MODEL_CLASS = "modelClass"
        const val KEY_JAILBROKEN = "jailbroken"

        /**
         * Every field is read with a strict getter. A missing key or a value of the wrong type
         * throws JSONException, and no partial DeviceInfo is built.
         */
        fun fromJson(json: JSONObject): DeviceInfo {
            val brand = json.getString(KEY_BRAND)
            val model = json.getString(KEY_MODEL)
            val version = json.getString(KEY_VERSION)
            val language = json.getString(KEY_LANGUAGE)
            val resolution = json.getString(KEY_RESOLUTION)
            // getInt coerces numeric values for arch, cores and state, so a stored 64.0 still
            // loads as 64.
            val arch = json.getInt(KEY_ARCH)
            val cores = json.getInt(KEY_CORES)
            val ram = json.getLong(KEY_RAM)
            val diskSpace = json.getLong(KEY_DISK_SPACE)
            val simulator = json.getBoolean(KEY_SIMULATOR)
            val state = json.getInt(KEY_STATE)
            val manufacturer = json.getString(KEY_MANUFACTURER)
            val modelClass = json.getString(KEY_MODEL_CLASS)
            val jailbroken = json.getBoolean(KEY_JAILBROKEN)

            return DeviceInfo(
                brand = brand,
                model = model,
                version = version,
                language = language,
                resolution = resolution,
                arch = arch,
                cores = cores,
                ram = ram,
                diskSpace = diskSpace,
                simulator = simulator,
                state = state,
                manufacturer = manufacturer,
                modelClass = modelClass,
                jailbroken = jailbroken
            )
        }
    }
}
