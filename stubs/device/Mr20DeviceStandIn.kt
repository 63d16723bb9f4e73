package com.bravavio.aiows.android.stubs.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.ralsanix.ai.box.sdk.BleConstants
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Stands in for the MR20 recorder, the BLE device the app pairs with as DeviceType.MR20 (it cannot
 * be had here). It advertises under a "YLF" name with the services of
 * BleConstants.MR20_OBSERVED_ADVERTISEMENT_SERVICES, offers the GATT service of
 * BleConstants.MR20_VENDOR_GATT_PROFILE and answers the app's "YJJ_BLE&..." writes with
 * "YJJ_DEV&..." notifications on the command characteristic, in the forms Mr20MessageParser,
 * Mr20FileProtocolAdapter and Mr20SingleFileTransferStateMachine read: the pairing key, battery,
 * firmware, clock and status, its recordings' catalog
 * (directories, then each directory's files with duration and size) and a file's upload over the
 * a1 audio characteristic (length, bytes, OFF; SHUT stops it) and a file's deletion ("D", or
 * "D&ERR"). Its Wi-Fi hotspot opens on "WIFIO", closes on "WIFIC" (each acknowledged) and is reported by
 * "WIFIS" (1 open, 0 closed). It answers the pairing-info
 * command ("INFO") with its MAC and whether it holds a saved key; with [answersInfo] false it is an
 * older firmware that leaves "INFO" unanswered, which the app pairs through its older-firmware path.
 * It keeps a recording mode and a VAD (silence) timeout: "MODE" reads the mode, "SWITCH_MODE" toggles
 * it and announces the new one, "VAD_T" reads or sets the timeout.
 * "BLE&RESET" wipes it: it forgets its key and its recordings and answers "BLE&RESET".
 * "USB&n" (the USB file read switch) is answered with the state it sets ("USB&n").
 * It keeps a running clock, which "T" sets (a test may set it wrong first), and records on "STA" until
 * "STO": the recording is named by its clock at the start ("STA&yyyy-MM-dd HH-mm-ss"), "STE" and "RT"
 * report it while it runs, and once stopped it joins [recordings] under its day's directory.
 * Its own record button ([pressButton]) starts or stops a recording as "STA" and "STO" do, and tells the app.
 *
 * Like RecorderDeviceStandIn it uses only the Android GATT classes: [link] wraps the app's
 * BluetoothGattCallback so that a write to the write characteristic reaches [answer]; the replies go
 * back on the main looper. A test joins it to Robolectric's Bluetooth shadows.
 */
class Mr20DeviceStandIn(
    val address: String = "C0:FF:EE:20:00:01",
    val name: String = "YLF_0001",
    val answersInfo: Boolean = true,
) {
    /** [opens] false: the device lists the recording but cannot open it for upload. */
    data class Recording(val dir: String, val file: String, val seconds: Int, val opens: Boolean = true) {
        /** The recording's audio as the device stores it: an MP3 of a tone as long as the recording (see [toneMp3]). */
        val audio: ByteArray by lazy { toneMp3(file, seconds) }
    }

    private val profile = BleConstants.MR20_VENDOR_GATT_PROFILE
    private val main = Handler(Looper.getMainLooper())

    /** The pairing key the device holds; null while unbound. */
    var storedKey: String? = null
    val recordings = mutableListOf(
        Recording("2025-03-01", "2025-03-01 09-30-00", 95),
        Recording("2025-03-02", "2025-03-02 14-15-00", 40),
    )
    /** Frames the device heard, as text. */
    val heard = mutableListOf<String>()
    /** Whether the device's Wi-Fi hotspot is open. */
    var hotspotOpen = false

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
        addDescriptor(BluetoothGattDescriptor(RecorderDeviceStandIn.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
    }

    /** The notify characteristics a GATT client may subscribe to. */
    val notifyCharacteristics: List<BluetoothGattCharacteristic>
        get() = listOf(service.getCharacteristic(profile.audioNotify), service.getCharacteristic(profile.commandNotify))

    /** The advertisement: the MR20's two service UUIDs (16-bit) and its name, as BLE AD structures. */
    val advertisement: ByteArray
        get() {
            val uuids = BleConstants.MR20_OBSERVED_ADVERTISEMENT_SERVICES.flatMap { uuid ->
                val short = (uuid.mostSignificantBits ushr 32).toInt() and 0xFFFF
                listOf((short and 0xFF).toByte(), (short shr 8).toByte())
            }
            val nameBytes = name.toByteArray(Charsets.US_ASCII)
            return byteArrayOf(2, 0x01, 0x06) +
                byteArrayOf((uuids.size + 1).toByte(), 0x03) + uuids.toByteArray() +
                byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        }

    private var linked: Pair<BluetoothGatt, BluetoothGattCallback>? = null

    /** Wraps [app]: everything reaches it unchanged, and writes to the device are answered. */
    fun link(app: BluetoothGattCallback): BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            linked = if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) gatt to app else null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value?.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid != profile.write || bytes == null || status != BluetoothGatt.GATT_SUCCESS) return
            val replies = answer(bytes)
            if (replies.isNotEmpty()) main.post { replies.forEach { send(gatt, app, it) } }
        }
    }

    private fun send(gatt: BluetoothGatt, app: BluetoothGattCallback, text: String) {
        val characteristic = service.getCharacteristic(profile.commandNotify)
        val bytes = text.toByteArray(Charsets.UTF_8)
        @Suppress("DEPRECATION")
        characteristic.value = bytes
        app.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    /** The device's reply frames to one frame from the app. */
    @Synchronized
    fun answer(frame: ByteArray): List<String> {
        val text = String(frame, Charsets.UTF_8).substringBefore('\u0000')
        heard += text
        val f = text.split('&')
        if (f.firstOrNull() != "YJJ_BLE") return emptyList()
        recordingSettings(f)?.let { return it }
        return when (f.getOrNull(1)) {
            "SK" -> {
                val key = f.getOrNull(2).orEmpty()
                when {
                    key == "RESET" -> { storedKey = null; listOf(dev("RESET_SK", "OK")) }
                    key.length != 16 -> listOf(dev("SK", "ERR"))
                    storedKey == null || storedKey == key -> { storedKey = key; listOf(dev("SK", "OK")) }
                    else -> listOf(dev("SK", "ERR"))
                }
            }
            "BLE" -> if (f.getOrNull(2) == "RESET") { storedKey = null; recordings.clear(); listOf(dev("BLE", "RESET")) } else emptyList()
            "INFO" -> if (!answersInfo) emptyList() else listOf(dev("MAC", address.replace(":", "").lowercase()), dev("SKB", if (storedKey == null) "0" else "1"))
            "BAT" -> listOf(dev("BAT", "76"))
            "FW" -> listOf(dev("FW", "2.0.1"))
            "WF" -> listOf(dev("WF", "1.0.3"))
            "SPACE" -> listOf(dev("SPA", "30", "64"))
            "T" -> if (f.getOrNull(2)?.let { it.length == 14 && it.all(Char::isDigit) } == true) {
                clock = LocalDateTime.parse(f[2], DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                listOf(dev("T", "OK"))
            } else emptyList()
            "STE" -> listOf(dev("STE", if (recording != null) "1" else "0"))
            "RT" -> recording?.let { listOf(dev("RT", it, recordedSeconds().toString())) } ?: emptyList()
            "STA" -> listOf(startRecording())
            "STO" -> listOf(stopRecording())
            "MODE" -> listOf(dev("MODE", "Normal"))
            "LIST_DIRS" -> {
                val dirs = recordings.map { it.dir }.distinct()
                dirs.map { dev("DIRS", it) } + dev("DIRS_SUM", dirs.size.toString())
            }
            "LIST" -> {
                val inDir = recordings.filter { it.dir == f.getOrNull(2) }
                inDir.map { dev("F", it.dir, it.file, it.seconds.toString(), it.audio.size.toString()) } + dev("LIST", inDir.size.toString())
            }
            "U" -> recordings.firstOrNull { it.dir == f.getOrNull(2) && it.file == f.getOrNull(3) && it.opens }
                ?.let { upload(it, f.getOrNull(4)?.toIntOrNull() ?: 0); emptyList() } ?: listOf(dev("U", "ERR"))
            "SHUT" -> listOf(dev("SHUT"))
            "WIFIO" -> { hotspotOpen = true; listOf(dev("WIFIO")) }
            "WIFIC" -> { hotspotOpen = false; listOf(dev("WIFIC")) }
            "WIFIS" -> listOf(dev("WIFIS", if (hotspotOpen) "1" else "0"))
            "D" -> delete(f.getOrNull(2), f.getOrNull(3))
            "USB" -> listOf(dev("USB", f.getOrNull(2).orEmpty()))
            else -> emptyList()
        }
    }

    /** Sends [recording] from [offset]: its length, its bytes in a1 notifications, then OFF. */
    private fun upload(recording: Recording, offset: Int) {
        val (gatt, app) = linked ?: return
        val characteristic = service.getCharacteristic(profile.audioNotify)
        val audio = recording.audio
        main.post {
            send(gatt, app, dev("U", audio.size.toString()))
            for (start in offset until audio.size step 180) {
                val packet = audio.copyOfRange(start, minOf(start + 180, audio.size))
                @Suppress("DEPRECATION")
                characteristic.value = packet
                app.onCharacteristicChanged(gatt, characteristic, packet)
            }
            send(gatt, app, dev("OFF"))
        }
    }

    // Deletes: "D&dir&file" removes the recording and answers "D"; a file it does not hold, or one
    // named in [refusesDelete], is answered "D&ERR" and stays.
    /** File names the device refuses to delete. */
    val refusesDelete = mutableSetOf<String>()

    private fun delete(dir: String?, file: String?): List<String> {
        val held = recordings.firstOrNull { it.dir == dir && it.file == file }
        if (held == null || held.file in refusesDelete) return listOf(dev("D", "ERR"))
        recordings.remove(held)
        return listOf(dev("D"))
    }

    // ---- clock and recording ----

    private var clockOffset: Duration = Duration.ZERO
    /** The device's clock: it runs with the phone's, from whatever it was last set to. */
    var clock: LocalDateTime
        get() = LocalDateTime.now().plus(clockOffset)
        set(value) { clockOffset = Duration.between(LocalDateTime.now(), value) }
    /** The recording in progress (its file name), and its start by the device's clock. */
    var recording: String? = null
    private var recordingStarted: LocalDateTime = clock

    /** Seconds recorded so far by the device's clock. */
    fun recordedSeconds(): Long = Duration.between(recordingStarted, clock).seconds

    private fun startRecording(): String {
        val name = recording ?: clock.format(FILE_NAME).also { recording = it; recordingStarted = clock }
        return dev("STA", name)
    }

    private fun stopRecording(): String {
        recording?.let { recordings += Recording(it.take(10), it, recordedSeconds().toInt()) }
        recording = null
        return dev("STO")
    }

    /** The device's own record button: starts a recording, or stops the one running, and tells a linked app so. */
    @Synchronized
    fun pressButton() {
        val reply = if (recording == null) startRecording() else stopRecording()
        linked?.let { (gatt, app) -> main.post { send(gatt, app, reply) } }
    }

    // ---- recording mode and VAD (device settings) ----

    /** The recording mode: "Normal" (manual) or "VAD" (smart, starts on voice). */
    var mode: String = "Normal"
    /** The seconds of silence after which a smart recording stops (1..599). */
    var vadSeconds: Int = 60
    /** false: an older firmware that does not switch its mode on request. */
    var switchesMode: Boolean = true

    /** MODE answers the mode; SWITCH_MODE toggles it and announces the new one; VAD_T reads or sets the silence timeout. */
    private fun recordingSettings(f: List<String>): List<String>? = when (f.getOrNull(1)) {
        "MODE" -> listOf(dev("MODE", mode))
        "SWITCH_MODE" -> if (!switchesMode) emptyList() else {
            mode = if (mode == "VAD") "Normal" else "VAD"
            listOf(dev("${mode}_mode"))
        }
        "VAD_T" -> when (val seconds = f.getOrNull(2)?.toIntOrNull()) {
            null -> listOf(dev("VAD_T", vadSeconds.toString(), "OK"))
            in 1..599 -> { vadSeconds = seconds; listOf(dev("VAD_T", seconds.toString(), "OK")) }
            else -> listOf(dev("VAD_T", "ERR"))
        }
        else -> null
    }

    private fun dev(vararg fields: String) = (listOf("YJJ_DEV") + fields).joinToString("&")

    private companion object {
        val FILE_NAME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")
    }
}
