/*
 * Sends text commands to the device through the port and checks each reply strictly. Every request
 * waits for a reply line with an expected prefix, splits it on '&' and checks the field count, the
 * literal fields and the numeric ranges. Each setter checks the value echoed in the reply, then
 * reads it back with the matching getter. Any mismatch throws an IllegalStateException from check,
 * and bad arguments throw from require.
 */
package com.bravavio.aiows.android.box.device.prodemo

class ProDeviceControls internal constructor(private val port: ProDemoPort) {

    suspend fun screenTimeout(): Int {
        val result = reply("APP&SCREEN&TIMEOUT&GET", "MCU&SCREEN&TIMEOUT&")
        return timeoutValue(result)
    }

    suspend fun setScreenTimeout(seconds: Int) {
        require(seconds in screenTimeouts)
        val result = reply("APP&SCREEN&TIMEOUT&$seconds", "MCU&SCREEN&TIMEOUT&")
        // First the echoed reply must report the new value, then a separate GET round trip must
        // agree.
        check(timeoutValue(result) == seconds)
        check(screenTimeout() == seconds)
    }

    suspend fun setScreenAwake(awake: Boolean) {
        val state = if (awake) "AUTO" else "OFF"
        // Waking sends "APP&SCREEN&" with an empty suffix and expects state AUTO, while sleeping
        // sends "APP&SCREEN&OFF".
        val command = "APP&SCREEN&${if (awake) "" else "OFF"}"
        val result = reply(command, "MCU&SCREEN&POWER&")
        check(result == "MCU&SCREEN&POWER&$state&RAM")
    }

    suspend fun level(control: Level): Int = levelCommand(control, "GET")

    suspend fun setLevel(control: Level, value: Int) {
        require(value in 0..100)
        check(levelCommand(control, value.toString()) == value)
        check(level(control) == value)
    }

    suspend fun network(): ProDemoProtocol.Frame.Network {
        val frame = ProDemoProtocol.parse(reply("APP&NET&GET", "MCU&NET&STATE&"))
        return frame as? ProDemoProtocol.Frame.Network
            ?: throw IllegalStateException("Invalid network state")
    }

    private suspend fun levelCommand(control: Level, value: String): Int {
        val result = when (control) {
            Level.VOLUME -> reply("APP&VOLUME&$value", "MCU&VOLUME&")
            Level.LIGHT -> reply("APP&RGB&BRIGHTNESS&$value", "MCU&BRIGHTNESS&")
        }.split('&')
        // Field 2 holds the level, so "MCU&VOLUME&0&7&1&4&RAM&LIVE" yields 0 with the mute flag
        // set to 1.
        val level = unsignedLevel(result.getOrNull(2))
        when (control) {
            Level.VOLUME -> {
                // Field 4 is the mute flag, which must match a zero level.
                check(
                    result.size == 8 &&
                        result.takeLast(3) == listOf("4", "RAM", "LIVE") &&
                        result[3].toIntOrNull() != null &&
                        result[4] == if (level == 0) "1" else "0"
                )
            }
            Level.LIGHT -> {
                // A light reply has four fields, for example "MCU&BRIGHTNESS&40&RAM".
                check(result.size == 4 && result[3] == "RAM")
            }
        }
        return level
    }

    private fun timeoutValue(frame: String): Int {
        val fields = frame.split('&')
        // For example, "MCU&SCREEN&TIMEOUT&30&PERSIST" yields 30, and a reply with a different
        // final field is rejected.
        check(fields.size == 5 && fields.last() == "PERSIST")
        val value = unsignedLevel(fields[3])
        check(value in screenTimeouts)
        return value
    }

    // Accepts only canonical decimal values in 0..100.
    private fun unsignedLevel(raw: String?): Int {
        val value = raw?.toIntOrNull()
        // The round-trip comparison rejects padded input such as "07", even though it parses to 7.
        check(value != null && value in 0..100 && raw == value.toString())
        return value
    }

    private suspend fun reply(command: String, prefix: String): String {
        // The prefix is checked again on the last returned line, and last() throws if nothing came
        // back.
        val result = port.request(command) { it.startsWith(prefix) }.last()
        check(result.startsWith(prefix))
        return result
    }

    enum class Level {
        VOLUME,
        LIGHT,
    }

    companion object {
        /**
         * Allowed timeout values, used both to validate setter arguments and to validate device
         * replies.
         */
        val screenTimeouts = listOf(5, 10, 20, 30, 60, 0)
    }
}
