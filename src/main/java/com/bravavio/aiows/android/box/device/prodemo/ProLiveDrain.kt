/*
 * Builds the drain stop request for a finished live wire and reads the server's replies about it.
 * from turns a device snapshot into an instance only when the wire is fully settled, and body
 * serializes those counts under a checked file name. supported and accepted read boolean flags
 * from a response.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject

/**
 * 直播采集结束后的 drain 封口信息。仅当本机实时 wire 无录音、无排队数据、
 * 且已发送与丢弃字节之和等于总字节时才会构造。
 */
data class ProLiveDrain(
    val wire: String,
    val total: Long,
    val sent: Long,
    val dropped: Long,
) {
    fun body(fileName: String): JsonObject {
        // The name must be 14 digits, an underscore, 3 to 10 digits and .mp3; any other name
        // throws IllegalArgumentException.
        require(fileName.matches(Regex("[0-9]{14}_[0-9]{3,10}\\.mp3")))
        return JsonObject().apply {
            addProperty("mode", "drain")
            addProperty("live_wire_id", wire)
            addProperty("file_name", fileName)
            addProperty("total_bytes", total)
            addProperty("sent_bytes", sent)
            addProperty("dropped_bytes", dropped)
            addProperty("queued_bytes", 0)
        }
    }

    companion object {
        /**
         * Only a JSON boolean true counts; a missing key, a string "true" or a number all give
         * false.
         */
        fun supported(data: JsonObject): Boolean =
            data.get("drain_stop_supported")?.let {
                it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean
            } == true

        fun accepted(data: JsonObject): Boolean =
            data.get("server_stop_requested")?.let {
                it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean
            } == true

        fun from(snapshot: ProDemoSnapshot): ProLiveDrain? {
            val live = snapshot.live
            if (snapshot.recording != 0 || live.armed || live.busy || live.queued != 0L) return null
            if (!live.id.matches(Regex("[0-9a-fA-F]{32}"))) return null
            // Each count must lie in 0 to 4294967295.
            if (listOf(live.bytes, live.sent, live.dropped).any { it !in 0L until 4294967296L }) return null
            // For example, bytes 1000, sent 900 and dropped 100 pass, but sent 900 and dropped 50
            // return null.
            if (live.sent + live.dropped != live.bytes) return null
            return ProLiveDrain(
                wire = live.id.lowercase(),
                total = live.bytes,
                sent = live.sent,
                dropped = live.dropped,
            )
        }
    }
}
