package com.bravavio.aiows.android.stubs.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.ralsanix.ai.box.sdk.BleConstants
import com.ralsanix.ai.box.sdk.protocol.ProtocolStrings
import java.io.ByteArrayOutputStream
import java.util.UUID
import net.alderex.utils.PcmMp3Encoder

/**
 * Stands in for the Hera Clip recorder, the BLE device the app pairs with (it cannot be had here).
 * It offers the GATT service of BleConstants.HERA_CLIP_GATT_PROFILE and answers the app's "APP&..."
 * writes (DefaultDeviceProtocol) with "MCU&..." notifications on the command characteristic, in the
 * form McuMessageParser reads: identity (stored pairing key), battery, firmware and Wi-Fi versions,
 * clock, recording start and stop (and the recording's audio on the audio characteristic once the app
 * subscribes), its own recordings (directory and file list, upload of a file over the audio characteristic, delete), unbind and reset, and a firmware
 * upload (OTA start, frames, end). Its hotspot for Wi-Fi file transfer answers the open (WIFIO), credentials (WIFI),
 * state (WIFIS) and switch (U&WIFI) commands; once switched, an upload is served through WifiFileServerStandIn.
 * Its own record button ([pressButton]) starts or stops a recording as the app's commands do, and tells the app.
 *
 * It uses only the Android GATT classes: [link] wraps the app's BluetoothGattCallback so that a write
 * to the write characteristic reaches [answer]; the replies go back on the main looper. A test joins
 * it to Robolectric's Bluetooth shadows (scan result, GATT connection) and so switches it on.
 */
class RecorderDeviceStandIn(
    val address: String = "AA:BB:CC:DD:EE:10",
    val name: String = "Hera_EE10",
) {
    data class Recording(val dir: String, val file: String, val seconds: Int) {
        /** The recording's audio as the device stores it: an MP3 of a tone as long as the recording, its pitch derived from its name. */
        val audio: ByteArray by lazy { toneMp3(file, seconds) }
    }

    private val profile = BleConstants.HERA_CLIP_GATT_PROFILE
    private val main = Handler(Looper.getMainLooper())

    var batteryPercent = 76
    var firmwareVersion = "1.2.0"
    var wifiVersion = "3.0.1"
    var totalMb = 7600
    var freeMb = 7100
    /** The last clock the app set, as sent ("yyyyMMddHHmmss"). */
    var clock: String? = null
    /** The pairing key the device holds; null while unbound. */
    var storedKey: String? = null
    /** File being recorded, and the clock second it started at. */
    var recordingFile: String? = null
    private var recordingStartedMs = 0L
    val recordings = mutableListOf(
        Recording("20250301", "REC_0930.opus", 1820),
        Recording("20250301", "REC_1415.opus", 645),
        Recording("20250302", "REC_0800.opus", 3010),
    )
    /** Firmware image received by the last upload; [otaExpected] bytes were announced. */
    val firmware = ByteArrayOutputStream()
    var otaExpected = -1
    /** Frames the device heard, as text. */
    val heard = mutableListOf<String>()
    /** The hotspot the device opens for Wi-Fi file transfer (APP&WIFIO), and the credentials it reports (APP&WIFI). */
    var hotspotSsid = "Hera_${address.takeLast(5).replace(":", "")}_AP"
    var hotspotPassword = "clip${address.takeLast(5).replace(":", "")}pw"
    /** Set once the phone has joined the hotspot (the test plays the phone's system); the AP closes by itself if none joins in time. */
    @Volatile var phoneJoined = false
    var hotspotIdleCloseMs = 1_500L
    private var hotspotOpenedMs: Long? = null
    /** Whether the app switched file uploads to the Wi-Fi channel (APP&U&WIFI); a Wi-Fi upload then goes through WifiFileServerStandIn. */
    private var wifiUploads = false
    /** The next Wi-Fi upload is cut after this many bytes, as a dropped hotspot does. */
    var wifiCutAfter: Int? = null
    /** Commands (the field after "APP") the device hears but no longer answers, as a recorder that has hung. */
    var unanswered: Set<String> = emptySet()

    val service: BluetoothGattService = BluetoothGattService(profile.service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(notifying(profile.audioNotify))
        addCharacteristic(notifying(profile.commandNotify))
        addCharacteristic(
            BluetoothGattCharacteristic(
                profile.write,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        )
    }

    private fun notifying(uuid: UUID) = BluetoothGattCharacteristic(
        uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
    }

    /** The notify characteristics a GATT client may subscribe to. */
    val notifyCharacteristics: List<BluetoothGattCharacteristic>
        get() = listOf(service.getCharacteristic(profile.audioNotify), service.getCharacteristic(profile.commandNotify))

    /** Whether the app has switched on the audio notifications (its CCCD). */
    @Volatile var audioSubscribed = false
        private set

    /** The GATT link the app holds to the device now, and its callback. */
    private var linked: Pair<BluetoothGatt, BluetoothGattCallback>? = null

    /** Wraps [app]: everything reaches it unchanged, and writes to the device are answered. */
    fun link(app: BluetoothGattCallback): BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            linked = if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) gatt to app else null
            if (linked == null) audioSubscribed = false
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.characteristic?.uuid == profile.audioNotify && status == BluetoothGatt.GATT_SUCCESS) {
                @Suppress("DEPRECATION")
                audioSubscribed = descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            @Suppress("DEPRECATION") app.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value?.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid != profile.write || bytes == null || status != BluetoothGatt.GATT_SUCCESS) return
            val replies = answer(bytes)
            if (replies.isNotEmpty()) main.post { replies.forEach { send(gatt, app, it) } }
        }
    }

    /** Sends [text] to the app as a command notification, as the device does on its own. */
    fun send(gatt: BluetoothGatt, app: BluetoothGattCallback, text: String) {
        val characteristic = service.getCharacteristic(profile.commandNotify)
        val bytes = text.toByteArray(Charsets.UTF_8)
        @Suppress("DEPRECATION")
        characteristic.value = bytes
        app.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    /** While recording, streams [packet] of the recording's audio to the app on the audio characteristic. */
    fun streamAudio(packet: ByteArray): Boolean {
        val (gatt, app) = linked ?: return false
        if (recordingFile == null || !audioSubscribed) return false
        val characteristic = service.getCharacteristic(profile.audioNotify)
        main.post {
            @Suppress("DEPRECATION")
            characteristic.value = packet
            app.onCharacteristicChanged(gatt, characteristic, packet)
        }
        return true
    }

    /** The device's reply frames to one frame from the app. */
    @Synchronized
    fun answer(frame: ByteArray): List<String> {
        if (otaExpected >= 0 && !String(frame, Charsets.UTF_8).startsWith("APP&OT&")) {
            firmware.write(frame)
            return listOf(mcu("OTA", "1"))
        }
        val text = String(frame, Charsets.UTF_8).substringBefore('\u0000')
        heard += text
        val f = text.split(ProtocolStrings.SEP)
        if (f.firstOrNull() != ProtocolStrings.PREFIX_APP || f.getOrNull(1) in unanswered) return emptyList()
        return when (f.getOrNull(1)) {
            "SK" -> {
                val key = f.getOrNull(2).orEmpty()
                when {
                    key.isEmpty() -> listOf(mcu("SK", "ERR"))
                    storedKey == null -> { storedKey = key; listOf(mcu("SK", "OK")) }
                    storedKey == key -> listOf(mcu("SK", "VERIFY"))
                    else -> listOf(mcu("SK", "ERR"))
                }
            }
            "BAT" -> listOf(mcu("BAT", batteryPercent.toString()))
            "FW" -> listOf(mcu("FW", firmwareVersion))
            "WF" -> listOf(mcu("WF", wifiVersion))
            "SPACE" -> listOf(mcu("SPA", totalMb.toString(), freeMb.toString()))
            "T" -> {
                val stamp = f.getOrNull(2).orEmpty()
                if (stamp.length == 14 && stamp.all(Char::isDigit)) { clock = stamp; listOf(mcu("T", "OK")) } else emptyList()
            }
            "STE" -> listOf(mcu("STE", if (recordingFile != null) "1" else "0"))
            "RT" -> recordingFile?.let { listOf(mcu("RT", it, elapsedSeconds().toString())) } ?: listOf(mcu("RT", "0"))
            "STA" -> listOf(startRecording())
            "STO" -> listOf(stopRecording())
            "REC" -> listOf(mcu("REC", "CON"))
            "LIST_DIRS" -> {
                val dirs = recordings.map { it.dir }.distinct()
                dirs.map { mcu("DIRS", it) } + mcu("DIRS_SUM", dirs.size.toString())
            }
            "LIST" -> {
                val inDir = recordings.filter { it.dir == f.getOrNull(2) }
                inDir.map { mcu("F", it.dir, it.file, it.seconds.toString()) } + mcu("LIST", inDir.size.toString())
            }
            "WIFIO" -> { hotspotOpenedMs = System.currentTimeMillis(); listOf(mcu("WIFIO")) }
            "WIFIC" -> { hotspotOpenedMs = null; wifiUploads = false; listOf(mcu("WIFIC")) }
            "WIFI" -> if (f.size == 2) listOf(mcu("WIFI", hotspotSsid, hotspotPassword)) else emptyList()
            "WIFIS" -> listOf(mcu("WIFIS", hotspotState().toString()))
            "U" -> if (f.getOrNull(2) == "WIFI" && f.size == 3) {
                wifiUploads = hotspotState() == 1
                listOf(mcu("U", if (wifiUploads) "WIFI" else "ERR"))
            } else recordings.firstOrNull { it.dir == f.getOrNull(2) && it.file == f.getOrNull(3) }
                ?.let { upload(it); emptyList() } ?: listOf(mcu("U", "ERR"))
            "D" -> if (recordings.removeAll { it.dir == f.getOrNull(2) && it.file == f.getOrNull(3) }) listOf(mcu("D")) else listOf(mcu("D", "ERR"))
            "USB" -> listOf(mcu("USB", f.getOrNull(2).orEmpty()))
            "BLE" -> when (f.getOrNull(2)) {
                "OFF" -> { storedKey = null; listOf(mcu("BLE", "OFF")) }
                "RESET" -> { storedKey = null; recordings.clear(); listOf(mcu("BLE", "RESET")) }
                else -> emptyList()
            }
            "OTA" -> {
                val len = f.lastOrNull()?.toIntOrNull()
                if (f.getOrNull(2) == "WIFI" || len == null || len <= 0) listOf(mcu("OT", "ERR"))
                else { firmware.reset(); otaExpected = len; listOf(mcu("OTA")) }
            }
            "OT" -> {
                val whole = otaExpected >= 0 && firmware.size() == otaExpected
                otaExpected = -1
                if (whole) listOf(mcu("OT", "OVER")) else listOf(mcu("OT", "ERR"))
            }
            else -> emptyList()
        }
    }

    /** The hotspot's state as APP&WIFIS reports it: 0 closed, 2 open, 1 the phone joined, 7 closed by itself. */
    private fun startRecording(): String {
        val file = recordingFile ?: ("REC_" + (clock?.substring(8, 12) ?: "%04d".format(recordings.size)) + ".opus")
            .also { recordingFile = it; recordingStartedMs = System.currentTimeMillis() }
        return mcu("STA", "FNAME", file)
    }

    private fun stopRecording(): String {
        val file = recordingFile
        if (file != null) {
            recordings += Recording(clock?.take(8) ?: "00000000", file, elapsedSeconds().toInt())
            recordingFile = null
        }
        return mcu("STO")
    }

    /** The device's own record button: starts a recording, or stops the one running, and tells a linked app so. */
    @Synchronized
    fun pressButton() {
        val reply = if (recordingFile == null) startRecording() else stopRecording()
        linked?.let { (gatt, app) -> main.post { send(gatt, app, reply) } }
    }

    private fun hotspotState(): Int {
        val opened = hotspotOpenedMs ?: return 0
        return when {
            phoneJoined -> 1
            System.currentTimeMillis() - opened > hotspotIdleCloseMs -> 7
            else -> 2
        }
    }

    /** Sends [recording] as a file upload: its length, then its bytes in audio notifications and the end, or over the hotspot. */
    private fun upload(recording: Recording) {
        val (gatt, app) = linked ?: return
        if (wifiUploads) {
            WifiFileServerStandIn.send(recording.audio, cutAfter = wifiCutAfter.also { wifiCutAfter = null })
            main.post { send(gatt, app, mcu("U", "LEN", recording.audio.size.toString())) }
            return
        }
        val characteristic = service.getCharacteristic(profile.audioNotify)
        val audio = recording.audio
        main.post {
            send(gatt, app, mcu("U", "LEN", audio.size.toString()))
            for (start in audio.indices step 180) {
                val packet = audio.copyOfRange(start, minOf(start + 180, audio.size))
                @Suppress("DEPRECATION")
                characteristic.value = packet
                app.onCharacteristicChanged(gatt, characteristic, packet)
            }
            send(gatt, app, mcu("OFF"))
        }
    }

    private fun elapsedSeconds(): Long = ((System.currentTimeMillis() - recordingStartedMs) / 1000L).coerceAtLeast(0L)

    private fun mcu(vararg fields: String) = (listOf(ProtocolStrings.PREFIX_MCU) + fields).joinToString(ProtocolStrings.SEP)

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

/**
 * A recorder's recording as it stores it: [seconds] of a tone (16 kHz mono) encoded to MP3 by the app's own encoder
 * (PcmMp3Encoder, LAME), its pitch derived from [name] so that two recordings differ; nothing for none. Each is
 * encoded once.
 */
fun toneMp3(name: String, seconds: Int): ByteArray = toneMp3s.getOrPut(name to seconds) {
    if (seconds <= 0) return@getOrPut ByteArray(0)
    val hz = 300 + (name.hashCode() and 0xffff) / 200.0
    val rate = PcmMp3Encoder.SAMPLE_RATE_HZ
    val out = ByteArrayOutputStream()
    PcmMp3Encoder().use { encoder ->
        val pcm = ByteArray(rate * 2)
        for (second in 0 until seconds) {
            for (i in 0 until rate) {
                val v = (8000 * Math.sin(2 * Math.PI * hz * (second.toLong() * rate + i) / rate)).toInt()
                pcm[2 * i] = v.toByte()
                pcm[2 * i + 1] = (v shr 8).toByte()
            }
            out.write(encoder.encode(pcm, pcm.size))
        }
        out.write(encoder.finish())
    }
    out.toByteArray()
}

private val toneMp3s = java.util.concurrent.ConcurrentHashMap<Pair<String, Int>, ByteArray>()
