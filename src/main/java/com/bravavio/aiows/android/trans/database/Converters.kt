/*
 * Room type converters that store a List<ActionItem> column as a Gson JSON string and read it
 * back, mapping null to null in both directions.
 */
package com.bravavio.aiows.android.trans.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.network.bean.ActionItem

/**
 * Room数据库类型转换器
 */
class Converters {
    private val gson = Gson()
    
    @TypeConverter
    fun fromActionItems(items: List<ActionItem>?): String? {
        return items?.let { gson.toJson(it) }
    }
    
    @TypeConverter
    fun toActionItems(json: String?): List<ActionItem>? {
        if (json.isNullOrEmpty()) return null
        // The TypeToken keeps the element type, so Gson builds ActionItem objects despite generic
        // type erasure.
        val type = object : TypeToken<List<ActionItem>>() {}.type
        return try {
            gson.fromJson<List<ActionItem>>(json, type)
        } catch (e: Exception) {
            // Malformed JSON reads back as null, the same result as a null or empty column.
            null
        }
    }
}
