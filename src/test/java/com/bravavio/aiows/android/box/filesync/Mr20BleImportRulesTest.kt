package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the MR20 BLE import rests on: the file request's form (the offset only when resuming,
 * never negative), the Wi-Fi preparation reply the quiet windows let through, and the request a
 * Wi-Fi upgrade carries on with (the files from the current one, under the current session), and
 * the replies the live BLE source keeps for the Wi-Fi preparation and its hotspot cleanup.
 */
class Mr20BleImportRulesTest {

    @Test
    fun fileRequestCarriesTheOffsetOnlyWhenResumingAndPreparationRepliesAreKnownByPrefix() {
        assertEquals("YJJ_BLE&U&2025-03-01&2025-03-01 09-30-00", buildMr20BleFileRequest("2025-03-01", "2025-03-01 09-30-00", 0L))
        assertEquals("YJJ_BLE&U&2025-03-01&a&4096", buildMr20BleFileRequest("2025-03-01", "a", 4096L))
        assertThrows(IllegalArgumentException::class.java) { buildMr20BleFileRequest("2025-03-01", "a", -1L) }

        assertTrue(isMr20WifiPreparationReply("YJJ_DEV&WIFIO\u0000\r\n".toByteArray()))
        assertFalse(isMr20WifiPreparationReply("YJJ_DEV&STE&0".toByteArray()))
    }

    @Test
    fun theLiveSourceKeepsTheStateReplyTheHotspotCleanupAwaits() {
        val identity = ImportTaskIdentity(1L, DeviceType.MR20, "C0:FF:EE:20:00:01", "task-1", 1)
        val source = Mr20LiveBleSource(identity, "file-1", 7L, { true }, {})

        source.onControl("YJJ_DEV&STE&0".toByteArray())
        source.onControl("YJJ_DEV&WIFIS&0".toByteArray())

        assertEquals("YJJ_DEV&STE&0", source.controls.tryReceive().getOrNull())
        assertEquals("YJJ_DEV&WIFIS&0", source.controls.tryReceive().getOrNull())
    }

    @Test
    fun wifiUpgradeGoesOnFromTheCurrentFileUnderTheCurrentSession() {
        val identity = ImportTaskIdentity(1L, DeviceType.MR20, "C0:FF:EE:20:00:01", "task-1", 1)
        val files = (1..3).map { ImportTaskFile("2025-03-01", "r$it", "2025-03-01 09-3$it-00", null, 60, 960L) }
        val request = DeviceFileImportRequest(identity, files, catalogSessionEpoch = 7L)

        val upgrade = buildMr20WifiUpgradeRequest(request, 1, 9L)!!
        assertEquals(files.drop(1), upgrade.files)
        assertEquals(9L, upgrade.catalogSessionEpoch)
        assertNull(buildMr20WifiUpgradeRequest(request, 3, 9L))
    }
}
