/*
 * Suspends on MemoryRepository's Rx getFact for the card and account epoch, and returns the
 * emitted result as a coroutine value.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.FactBean

import kotlinx.coroutines.rx3.await

internal suspend fun fetchFactResult(cardId: String, epoch: AccountEpochToken): MemoryResult<FactBean> =
    MemoryRepository.getFact(cardId, epoch).await()
