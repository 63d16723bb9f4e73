/*
 * Holds the app name, version, build number and channel, and converts them to and from the JSON
 * object stored inside each report.
 */
package com.aliyun.emas.apm.report

import org.json.JSONObject

data class AppInfo(
    val name: String,
    val version: String,
    val build: Int,
    val channel: String?
) {

    /**
     * 转成json
     * @return JSONObject
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(KEY_NAME, name)
        jsonObject.put(KEY_VERSION, version)
        jsonObject.put(KEY_BUILD, build)
        // A null channel leaves no channel key in the JSON at all.
        channel?.let {
            jsonObject.put(KEY_CHANNEL, channel)
        }
        return jsonObject
    }


    companion object {
        const val KEY_NAME = "name"
        const val KEY_VERSION = "version"
        const val KEY_BUILD = "build"
        const val KEY_CHANNEL = "channel"

        /**
         * getString and getInt throw JSONException when name, version or build is missing.
         * JavaLeakService catches that exception and deletes the report file.
         */
        fun fromJson(json: JSONObject): AppInfo {
            val name = json.getString(KEY_NAME)
            val version = json.getString(KEY_VERSION)
            val build = json.getInt(KEY_BUILD)
            val channel = json.optString(KEY_CHANNEL)
            return AppInfo(
                name = name,
                version = version,
                build = build,
                channel = channel
            )
        }
    }
}
