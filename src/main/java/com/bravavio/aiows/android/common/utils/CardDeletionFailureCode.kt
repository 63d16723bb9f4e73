/*
 * A plain enum listing three failure kinds for card deletion, nothing more.
 */
package com.bravavio.aiows.android.common.utils

/**
 * 卡删除请求的失败分类。
 */
enum class CardDeletionFailureCode {
    REJECTED,

    IN_PROGRESS,

    PREPARATION
}
