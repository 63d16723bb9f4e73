/*
 * A task handed out by `startNext`, together with the generation id that `settle` must echo.
 */
package com.bravavio.aiows.android.box.filesync

data class BoxOssQueueStart<T>(
    val queueGeneration: Long,
    val task: T
)
