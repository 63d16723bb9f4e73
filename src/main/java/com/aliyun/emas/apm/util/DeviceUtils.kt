/*
 * Collects device facts for monitoring: data-partition size, RAM totals from ActivityManager, core
 * count, an ABI code, language, orientation, resolution, battery state, and a bit-flag state built
 * from emulator, root and debugger checks. isEmulator runs several private probes in a
 * short-circuit chain: CPU info, fixed file paths, system properties, /proc and hardware-library
 * scans, and Build fields. Its result is cached in a volatile field behind double-checked locking,
 * so the probes run at most once per process. isRooted, getProximitySensorEnabled and
 * getDeviceState all go through isEmulator, so whichever is called first pays the probe cost.
 */
package com.aliyun.emas.apm.util

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import java.io.File
import java.util.Locale

object DeviceUtils {

    /**
     * Null means not yet computed; volatile so the unlocked read in isEmulator sees a result
     * written under the lock by another thread.
     */
    @Volatile
    private var cachedEmulatorState: Boolean? = null
    /**
     * Maps lowercase ABI names to integer codes; filled once in init and afterwards only read by
     * getDeviceArchitecture.
     */
    private val abiCodes = HashMap<String, Int>()

    /**
     * Paths whose presence marks an emulator image; hasQemuFiles checks them together with
     * virtualBoxFiles and OTHER_EMULATOR_FILES.
     */
    private val hardwareEmulatorFiles = listOf(
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/system/lib/lib/tinyalsa.generic.so",
        "/system/lib/lib/gps.goldfish.so",
        "/dev/ranchu_ipc",
        "/system/lib64/hw/gralloc.ranchu.so",
        "/system/lib64/hw/vulkan.ranchu.so",
        "/vendor/lib64/hw/gralloc.ranchu.so",
        "/vendor/lib/hw/audio.primary.ranchu.so",
        "/vendor/lib/hw/camera.ranchu.so",
        "/vendor/lib/hw/gatekeeper.ranchu.so",
        "/vendor/lib/hw/gps.ranchu.so",
        "/vendor/lib/hw/gralloc.ranchu.so",
        "/vendor/lib/hw/lights.ranchu.so",
        "/vendor/lib/hw/sensors.ranchu.so",
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        "/system/lib/libgenyd.so",
        "/system/lib/libandroid_servers_genyd.so",
        "/system/lib/hw/gps.goldfish.so",
        "/system/lib/hw/sensors.goldfish.so",
        "/system/lib/hw/camera.goldfish.so",
        "/system/lib/hw/gralloc.goldfish.so",
        "/system/lib/hw/audio.primary.goldfish.so",
        "/system/lib/hw/lights.goldfish.so"
    )

    private val virtualBoxFiles = listOf(
        "/dev/vboxguest",
        "/dev/vboxuser",
        "/dev/virtualbox/",
        "/system/lib/vboxguest.ko",
        "/system/lib/vboxsf.ko"
    )

    /**
     * The only path list here that is public, so code outside this object can read it.
     */
    val OTHER_EMULATOR_FILES: List<String> = listOf(
        "/system/bin/androVM-prop",
        "/system/bin/microvirt-prop",
        "/system/lib/libdroid4x.so",
        "/system/lib/libdroid4x_codec.so",
        "/system/lib/libldutils_nox.so"
    )

    private fun hasEmulatorFiles(): Boolean {
        // Overlaps with the lists above, and both this method and hasQemuFiles run inside
        // isEmulator, so a shared path can be probed twice.
        val files = listOf(
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/data/app/com.bluestacks.appmart",
            "/data/bluestacks.prop",
            "/data/app/com.bluestacks.settings",
            "/.bluestacks/",
            "/system/bin/nox-prop",
            "/system/lib/libnoxspeedup.so",
            "/system/fstab.nox",
            "/data/property/persist.nox.sdk",
            "/data/data/com.mumu.launcher",
            "/data/misc/mumu",
            "/data/data/com.android.settings.ldmnq",
            "/system/app/ldAppStore",
            "/system/app/ldAppStore",
            "/mnt/shared",
            "/mnt/windows",
            "/system/bin/androVM-prop",
            "/system/bin/microvirt-prop",
            "/init.goldfish.rc",
            "/sys/module/goldfish_audio",
            "/sys/module/goldfish_sync"
        )
        // any stops at the first existing path; an exception on one path counts as absent instead
        // of aborting the scan.
        return files.any { path ->
            try {
                File(path).exists()
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun hasSuspiciousCpu(): Boolean {
        return try {
            // SUPPORTED_ABIS lists every ABI the device can run, so a single x86 entry marks the
            // device as suspicious.
            val abis = Build.SUPPORTED_ABIS
            // Lowercased so keywords match in any case; the last two patterns match the
            // tab-separated lines of /proc/cpuinfo literally.
            val cpuInfo = File("/proc/cpuinfo").readText().lowercase()
            val isX86 = abis.any { it.contains("x86") }
            val containsKeyword = listOf(
                "intel",
                "amd",
                "qemu",
                "virtual",
                "goldfish",
                "ranchu",
                "cpu implementer\t: 0x00",
                "cpu part\t: 0x000"
            ).any { cpuInfo.contains(it) }
            // cpuinfo is read before isX86 is computed, so an unreadable /proc/cpuinfo makes the
            // whole check return false even on an x86 ABI.
            isX86 || containsKeyword
        } catch (_: Exception) {
            false
        }
    }

    private fun hasSuspiciousBuildProps(): Boolean {
        val brand = Build.BRAND
        val device = Build.DEVICE
        // Both fields must start with "generic"; one alone falls through to the keyword checks.
        if (brand.startsWith("generic") && device.startsWith("generic")) {
            return true
        }

        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        val hardware = Build.HARDWARE
        val manufacturer = Build.MANUFACTURER
        val product = Build.PRODUCT

        // Every condition is evaluated eagerly into a boolean list and then tested with any; e.g.
        // PRODUCT "sdk_gphone64_arm64" matches through contains("sdk").
        val hasKeyword = listOf(
            fingerprint.startsWith("generic"),
            fingerprint.startsWith("vbox"),
            fingerprint.startsWith("test-keys"),
            fingerprint.startsWith("unknown"),
            fingerprint.contains("sdk_gphone"),
            fingerprint.contains("emulator"),
            model.contains("google_sdk"),
            model.contains("Emulator"),
            model.contains("Android SDK built for x86"),
            hardware.contains("goldfish"),
            hardware.contains("ranchu"),
            hardware.contains("vbox"),
            manufacturer.contains("Genymotion"),
            product.contains("sdk_google"),
            product.contains("google_sdk"),
            product.contains("sdk"),
            product.contains("sdk_x86"),
            product.contains("vbox86p"),
            product.contains("emulator"),
            product.contains("simulator")
        )

        return hasKeyword.any { it }
    }

    private fun hasQemuFiles(): Boolean {
        val allPaths =
            hardwareEmulatorFiles +
                    virtualBoxFiles +
                    OTHER_EMULATOR_FILES
        for (path in allPaths) {
            try {
                // Each exists call has its own try, so a failing path does not stop the rest of
                // the list.
                if (File(path).exists()) {
                    return true
                }
            } catch (_: Exception) {
            }
        }
        try {
            val procDir = File("/proc")
            // listFiles returns null when /proc cannot be listed, and the safe call then skips the
            // scan.
            procDir.listFiles()?.forEach { file ->
                val name = file.name
                if (name.containsAnyKeyword(listOf("qemu", "goldfish", "ranchu", "vbox"), true)) {
                    return true
                }
                // canonicalPath resolves links, so an entry pointing at a keyword path also
                // matches; an IOException here lands in the outer catch and ends the whole check
                // with false.
                val path = file.canonicalPath
                if (path.containsAnyKeyword(listOf("qemu", "goldfish", "ranchu", "vbox"), true)) {
                    return true
                }
            }
            val buildProp = File("/system/build.prop")
            if (buildProp.exists() && buildProp.canRead()) {
                // useLines closes the reader even when any stops at the first matching line.
                val hasFake = buildProp.useLines { lines ->
                    lines.any { line ->
                        line.containsAnyKeyword(
                            listOf(
                                "goldfish",
                                "ranchu",
                                "sdk_gphone",
                                "android_sdk",
                                "sdk_phone",
                                "sdk_x86",
                                "sdk_x86_64"
                            ), true
                        )
                    }
                }
                if (hasFake) {
                    return true
                }
            }
            val hwDirs = listOf(
                "/vendor/lib/hw",
                "/vendor/lib64/hw",
                "/system/lib/hw",
                "/system/lib64/hw"
            )
            hwDirs.forEach { dir ->
                File(dir).listFiles()?.forEach { file ->
                    if (file.name.containsAnyKeyword(listOf("ranchu", "goldfish", "emu", "qemu"), true)) {
                        return true
                    }
                }
            }
            // Reached only when no path, /proc entry, build.prop line or hardware library matched.
            return false
        } catch (e: Exception) {
            return false
        }
    }

    private fun hasQemuProperties(): Boolean {
        val props = listOf(
            "init.svc.qemud",
            "init.svc.qemu-props",
            "qemu.sf.fake_camera",
            "ro.kernel.android.qemud",
            "ro.genymotion.version",
            "qemu.adb.secure",
        )
        // A property counts only when it reads back non-empty; an unset property gives null or ""
        // and does not match.
        return props.any { prop ->
            try {
                val value = getSystemProperty(prop)
                !value.isNullOrEmpty()
            } catch (_: Exception) {
                false
            }
        }
    }

    fun calculateDiskSpaceInBytes(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Both factors are converted to Long before multiplying, e.g. 30,000,000 blocks × 4096
        // bytes = 122,880,000,000, far beyond Int range; unlike getDiskSpace, failures are not
        // caught.
        return stat.blockCount.toLong() * stat.blockSize.toLong()
    }

    fun calculateFreeRamInBytes(context: Context): Long {
        val memI = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills the passed object in place.
        activityManager.getMemoryInfo(memI)
        return memI.availMem
    }

    fun calculateTotalRamInBytes(context: Context): Long {
        val memI = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memI)
        return memI.totalMem
    }

    fun calculateUsedDiskSpaceInBytes(path: String): Long {
        val stat = StatFs(path)
        val blockSize = stat.blockSize.toLong()
        val totalBlocks = stat.blockCount
        val availableBlocks = stat.availableBlocks
        // Total bytes minus bytes available to apps, so reserved blocks count as used; e.g.
        // 4096-byte blocks, 1000 total, 250 available gives 3,072,000.
        return blockSize * totalBlocks - blockSize * availableBlocks
    }

    fun calculateUsedRamBytes(context: Context): Long {
        // The two helpers each call getMemoryInfo separately, so the values come from slightly
        // different moments.
        val totalRam = calculateTotalRamInBytes(context)
        val freeRam = calculateFreeRamInBytes(context)
        val usedRam = totalRam - freeRam
        // Clamps a zero or negative difference to 0.
        return if (usedRam > 0) {
            usedRam
        } else 0
    }

    fun getBatteryState(context: Context): BatteryState? {
        return BatteryState.get(context)
    }

    fun getDeviceArchitecture(): Int {
        // CPU_ABI holds only the primary ABI.
        val abi = Build.CPU_ABI
        if (TextUtils.isEmpty(abi)) {
            return 7
        }
        // Locale.US keeps lowercasing independent of the user's locale, such as the Turkish
        // dotless i.
        val c = abiCodes.get(abi.lowercase(Locale.US));
        if (c != null) {
            return c
        }
        // Any ABI missing from the table, e.g. "mips", yields 7, the same as an empty ABI.
        return 7
    }

    fun getDeviceCores(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    // Bit flags: 0x01 emulator, 0x02 rooted, 0x04 debugger attached
    fun getDeviceState(context: Context): Int {
        // Flags combine by or; e.g. an emulator with a debugger attached gives 0x01 | 0x04 = 5.
        var state: Int = if (DeviceUtils.isEmulator(context)) 0x01 else 0x00
        if (DeviceUtils.isRooted(context)) {
            state = state or 0x02
        }
        if (DeviceUtils.isDebuggerAttached()) {
            state = state or 0x04
        }
        return state
    }

    fun getDiskSpace(): Long {
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // The Long getters avoid Int overflow; any failure, such as an inaccessible path,
            // returns 0.
            val blocks = stat.blockCountLong
            val bSize = stat.blockSizeLong
            return blocks * bSize
        } catch (_: Exception) {
            return 0L
        }
    }

    fun getLanguage(): String {
        return try {
            // Returns the default locale's language code, e.g. "en", or "" on failure.
            Locale.getDefault().language;
        } catch (_: Exception) {
            ""
        };
    }

    fun getOrientation(context: Context): Int {
        // One of the Configuration.ORIENTATION_* constants.
        return context.resources.configuration.orientation
    }

    fun getProximitySensorEnabled(context: Context): Boolean {
        // Emulators always report false, whatever sensors they expose.
        if (DeviceUtils.isEmulator(context)) {
            return false
        }
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        return sensor != null
    }

    fun isDebuggerAttached(): Boolean {
        // Also true while the app is paused waiting for a debugger to attach.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    }

    fun isEmulator(context: Context): Boolean {
        // Fast path without the lock once a result exists.
        val cached = cachedEmulatorState
        if (cached != null) {
            return cached
        }
        synchronized(this) {
            // Checked again under the lock because another thread may have stored a result while
            // this one waited.
            val cachedUnderLock = cachedEmulatorState
            if (cachedUnderLock != null) {
                return cachedUnderLock
            }
            // || stops at the first probe that returns true, so later probes do not run after a
            // match.
            val result = hasSuspiciousCpu() ||
                    hasEmulatorFiles() ||
                    hasQemuProperties() ||
                    hasQemuFiles() ||
                    hasSuspiciousBuildProps()
            cachedEmulatorState = result
            return result
        }
    }

    fun isRooted(context: Context): Boolean {
        val isEmulator: Boolean = DeviceUtils.isEmulator(context)
        val buildTags: String? = Build.TAGS
        // The test-keys tag and /system/xbin/su are ignored on emulators; Superuser.apk counts on
        // any device.
        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        if (File("/system/app/Superuser.apk").exists()) {
            return true
        } else {
            val file: File = File("/system/xbin/su")
            if (!isEmulator && file.exists()) {
                return true
            }
        }
        return false
    }

    fun getResolution(context: Context): String {
        return try {
            val metrics = context.resources.displayMetrics
            var width = metrics.widthPixels
            var height = metrics.heightPixels
            // Swaps so height holds the longer side and the string does not depend on orientation;
            // 2400 wide and 1080 high gives "2400*1080".
            if (width > height) {
                val temp = width;
                width = height;
                height = temp;
            }
            "$height*$width"
        } catch (_: Exception) {
            ""
        }
    }

    // Reads a property via the getprop command, falling back to System and android.os.SystemProperties
    private fun getSystemProperty(name: String): String? {
        var process: Process? = null
        try {
            // Only the first output line is read; readLine gives null if getprop prints nothing.
            process = Runtime.getRuntime().exec("getprop $name")
            return process.inputStream.bufferedReader().use { it.readLine() }
        } catch (_: Exception) {
        } finally {
            // The process is destroyed whether reading succeeded or threw.
            process?.destroy()
        }
        // Reached only when exec or reading threw.
        return try {
            System.getProperty(name)
        } catch (_: Exception) {
            try {
                // SystemProperties is a hidden platform class, so it is looked up by reflection
                // and its static get is invoked with a null receiver.
                val systemProperties = Class.forName("android.os.SystemProperties")
                val get = systemProperties.getMethod("get", String::class.java)
                get.invoke(null, name) as? String
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun String.containsAnyKeyword(keywords: List<String>, ignoreCase: Boolean): Boolean {
        // True at the first keyword found; an empty list gives false.
        return keywords.any { keyword ->
            this.contains(keyword, ignoreCase = ignoreCase)
        }
    }

    /**
     * Runs after the property initializers, so abiCodes already exists when it is filled.
     */
    init {
        abiCodes.put("armeabi", 5);
        abiCodes.put("armeabi-v7a", 6);
        abiCodes.put("arm64-v8a", 9);
        abiCodes.put("x86", 0);
        abiCodes.put("x86_64", 1);
    }
}
