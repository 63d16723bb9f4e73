/*
 * Holds one recording entry's display values in an immutable data class, optionally linked to its
 * source card, stored file and local phone hold.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.HomeCardTask
import java.time.LocalDateTime

/**
 * Defaults can use earlier parameters: summary falls back to description, and durationMs is
 * minutes times 60,000, so 3 minutes gives 180000 while 0 or negative minutes give null; status
 * defaults to DONE and audio to DEMO.
 */
data class Mr20RecordUi(
    val id: String,
    val recordedAt: LocalDateTime,
    val importedAt: LocalDateTime,
    val title: String,
    val description: String,
    val minutes: Int,
    val keyEvent: Boolean,
    val status: Mr20RecordStatus = Mr20RecordStatus.DONE,
    val mode: Mr20RecordingMode? = null,
    val audio: Mr20AudioState = Mr20AudioState.DEMO,
    val segments: Int = 1,
    val summary: String = description,
    val actions: List<String> = emptyList(),
    val transcript: List<Pair<String, String>> = emptyList(),
    val timeKnown: Boolean = true,
    val uploadTimeKnown: Boolean = true,
    val quotaExhausted: Boolean = false,
    val sourceCard: CardVo? = null,
    val dayDigestProjected: Boolean = false,
    val sourceFile: CardFileInfoEntity? = null,
    val durationMs: Long? = (minutes * 60_000L).takeIf { it > 0 },
    val localImportedAtMs: Long? = null,
    val localPhoneHold: HomeCardTask.LocalPhoneHold? = null,
)
