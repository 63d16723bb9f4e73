package com.bravavio.aiows.android.box.filesync

/**
 * 手机恢复点
 * @property offsetBytes 继续导入的字节位置
 * @property authoritativeSizeBytes 权威的目标总字节数
 * @property trustedOffsetBytes 可信前缀的字节数
 * @property committedFinal 是否已经提交为最终文件
 * @property requiresFinalSourceVerification 最终提交前是否需要重新校验源端文件
 * @property acceptedLoss 已接受的 MR20 可播放数据损失，可为 `null`
 * @property receivedViaWifi 是否经 Wi-Fi 接收；为 `null` 表示未知
 */
data class RecordingResumePoint(
    val offsetBytes: Long,
    val authoritativeSizeBytes: Long,
    val trustedOffsetBytes: Long,
    internal val committedFinal: Boolean,
    internal val requiresFinalSourceVerification: Boolean = false,
    val acceptedLoss: Mr20PlayableLossAcceptance? = null,
    internal val receivedViaWifi: Boolean? = null,
)
