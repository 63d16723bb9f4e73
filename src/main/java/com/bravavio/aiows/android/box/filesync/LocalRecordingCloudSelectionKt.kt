/*
 * Exposes the top-level helper to Java under the class name LocalRecordingCloudSelectionKt.
 */
@file:JvmName("LocalRecordingCloudSelectionKt")

package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/**
 * True if cardId or objectKey is non-blank (null counts as blank) or cloudReleaseRequested is set.
 */
fun CardFileInfoEntity.hasCloudProcessingAudit(): Boolean =
    !cardId.isNullOrBlank() || !objectKey.isNullOrBlank() || cloudReleaseRequested
