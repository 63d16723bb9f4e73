/*
 * Names the reporting SDK by name and version and converts it to and from a JSON object with those
 * two keys.
 */
package com.aliyun.emas.apm.report

import org.json.JSONException
import org.json.JSONObject

data class Sdk(val version: String, val name: String) {

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("name", name)
        result.put("version", version)
        return result
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Sdk {
            // getString throws JSONException if either key is missing or null, so no partial Sdk
            // is built.
            val name = json.getString("name")
            val version = json.getString("version")
            // The constructor takes version first, then name.
            return Sdk(version, name)
        }
    }
}
