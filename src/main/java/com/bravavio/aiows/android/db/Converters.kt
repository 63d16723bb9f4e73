/*
 * Lets Room store Payload fields as Gson JSON text, and null maps to null both ways.
 */
package com.bravavio.aiows.android.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.Payload

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromPayload(payload: Payload?): String? {
        return payload?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toPayload(payloadString: String?): Payload? {
        // A malformed string makes Gson throw rather than return null.
        return payloadString?.let {
            gson.fromJson(it, Payload::class.java)
        }
    }
}
