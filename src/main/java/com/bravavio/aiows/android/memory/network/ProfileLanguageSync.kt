/*
 * Keeps one shared ProfileLanguageSynchronizer, built lazily and wired to the current account
 * epoch, the API client's language tag and a send step that uploads the profile language. Callers
 * take a ticket from captureRead and later return it with an AboutYouBean to afterRead. Both calls
 * use the same instance. An account switch clears it only if it was already built.
 */
package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.common.network.AccountRequestOrigin
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.memory.network.bean.AboutYouBean
import com.bravavio.aiows.android.memory.network.bean.AboutYouProfileLanguageRequest

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

internal object ProfileLanguageSync {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls share one instance;
     * clearForAccountSwitch relies on this Lazy's isInitialized.
     */
    private val coordinator = lazy {
        ProfileLanguageSynchronizer(
            currentOwner = { AccountRequestOrigin.capture().epoch },
            currentLanguage = ApiClient::currentLanguageTag,
            send = { epoch, language ->
                Single.defer {
                    // Skip the update if the account or the language changed in the meantime.
                    if (
                        AccountRequestOrigin.capture().epoch == epoch &&
                        ApiClient.currentLanguageTag() == language
                    ) {
                        // The epoch is both compared and sent with the request; the response is
                        // discarded, so completion maps to Unit.
                        ApiClient.memoryApi
                            .updateProfileLanguage(
                                AboutYouProfileLanguageRequest(profileLanguage = language),
                                epoch,
                            )
                            .ignoreElement()
                            .toSingleDefault(Unit)
                    } else {
                        // A skipped update still emits Unit, indistinguishable from a sent one.
                        Single.just(Unit)
                    }
                }.subscribeOn(Schedulers.io())
            },
        )
    }

    fun captureRead(): ProfileLanguageSynchronizer.ReadTicket = coordinator.value.captureRead()

    fun afterRead(
        ticket: ProfileLanguageSynchronizer.ReadTicket,
        data: AboutYouBean,
    ) {
        coordinator.value.afterRead(ticket, data)
    }

    fun clearForAccountSwitch() {
        // If no ticket or read has touched the coordinator, there is nothing to clear and nothing
        // is constructed.
        if (coordinator.isInitialized()) {
            coordinator.value.clear()
        }
    }
}
