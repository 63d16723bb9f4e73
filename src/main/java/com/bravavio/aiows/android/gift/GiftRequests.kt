/*
 * Awaits a gift Single from a coroutine, subscribing on the IO scheduler; an error is thrown from
 * await.
 */
package com.bravavio.aiows.android.gift

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.rx3.await

suspend fun Single<GiftEnvelope>.awaitGift(): GiftEnvelope =
    subscribeOn(Schedulers.io()).await()
