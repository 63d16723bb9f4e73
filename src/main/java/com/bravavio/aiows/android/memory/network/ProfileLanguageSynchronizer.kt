/*
 * Asks the server, after an about-you read, to refresh the profile language, at most once per
 * owner-and-language state. Callers take a ticket with captureRead before reading and pass it with
 * the result to afterRead. The revision counter makes a ticket stale after any owner or language
 * change or after clear. One lock guards the wanted target, the in-flight send and whether this
 * state already sent, while sends start and subscriptions are disposed outside the lock.
 */
package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.localization.UiLanguages
import com.bravavio.aiows.android.memory.network.bean.AboutYouBean
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.SerialDisposable

/**
 * 读取 about-you 后，若服务端资料语言与本地当前语言不一致，按账号与语言只向服务端发送一次刷新。
 */
internal class ProfileLanguageSynchronizer(
    private val currentOwner: () -> AccountEpochToken?,
    private val currentLanguage: () -> String,
    private val send: (AccountEpochToken, String) -> Single<Unit>,
) {
    data class ReadTicket(
        val owner: AccountEpochToken?,
        val language: String,
        val revision: Long,
    )

    private data class Target(
        val owner: AccountEpochToken,
        val language: String,
    )

    private class Attempt(val target: Target) {
        val subscription = SerialDisposable()
    }

    private val lock = Any()
    private var owner: AccountEpochToken? = null
    private var observedLanguage: String? = null
    private var revision = 0L
    private var desired: Target? = null
    private var active: Attempt? = null
    /**
     * Becomes true once a send starts for the current revision's target. It resets only on an
     * owner or language change or on clear, which is what limits sends to one.
     */
    private var attempted = false

    fun captureRead(): ReadTicket {
        val ticket: ReadTicket
        val obsolete: Attempt?
        synchronized(lock) {
            val nextOwner = currentOwner()
            val nextLanguage = currentLanguage()
            // A language change alone leaves the in-flight send running; only an owner change
            // retires it. For example, if owner A switches from en to fr, the revision is bumped,
            // and the fr target waits in desired until the en send finishes.
            if (owner != nextOwner || observedLanguage != nextLanguage) {
                obsolete = if (owner != nextOwner) {
                    active.also { active = null }
                } else null
                owner = nextOwner
                observedLanguage = nextLanguage
                revision++
                desired = null
                attempted = false
            } else {
                obsolete = null
            }
            ticket = ReadTicket(nextOwner, nextLanguage, revision)
        }
        retire(obsolete)
        return ticket
    }

    fun afterRead(ticket: ReadTicket, data: AboutYouBean) {
        val ticketOwner = ticket.owner ?: return
        if (ticket.language !in SUPPORTED) return
        val id = data.contactId
        if (id.isNullOrBlank() || data.names.isNullOrEmpty() || data.names.none { it.isNotBlank() }) return

        val next = synchronized(lock) {
            // Drops the ticket if captureRead or clear bumped the revision since it was issued, or
            // if the live owner or language has already moved on.
            if (ticket.revision != revision || owner != ticketOwner ||
                currentOwner() != ticketOwner || currentLanguage() != ticket.language
            ) return
            desired = Target(ticketOwner, ticket.language)
            // An in-flight send for the same target counts as this revision's attempt, so its
            // completion will not trigger a second send.
            if (active?.target == desired) attempted = true
            if (active == null && data.profileLanguage == ticket.language) null else nextLocked()
        }
        next?.let(::start)
    }

    fun clear() {
        val obsolete = synchronized(lock) {
            val result = active
            active = null; desired = null; owner = null; observedLanguage = null
            revision++; attempted = false
            result
        }
        retire(obsolete)
    }

    private fun nextLocked(): Attempt? {
        val target = desired ?: return null
        // Allows only one attempt at a time and at most one per revision, and the live owner and
        // language must still equal the target.
        if (active != null || attempted ||
            currentOwner() != target.owner || currentLanguage() != target.language
        ) return null
        attempted = true
        return Attempt(target).also { active = it }
    }

    private fun start(attempt: Attempt) {
        val ready = synchronized(lock) {
            active === attempt && currentOwner() == attempt.target.owner &&
                currentLanguage() == attempt.target.language
        }
        if (!ready) {
            finish(attempt)
            return
        }
        try {
            val subscription = send(attempt.target.owner, attempt.target.language)
                .subscribe({ finish(attempt) }, { finish(attempt) })
            attempt.subscription.set(subscription)
        } catch (e: Exception) {
            finish(attempt)
        }
    }

    private fun finish(attempt: Attempt) {
        val next = synchronized(lock) {
            // Attempts detached by captureRead or clear stop here without starting another.
            if (active !== attempt) return
            active = null
            nextLocked()
        }
        retire(attempt)
        next?.let(::start)
    }

    private fun retire(attempt: Attempt?) {
        // Disposal errors are swallowed so that teardown never throws to callers.
        try { attempt?.subscription?.dispose() } catch (e: Exception) { Unit }
    }

    private companion object {
        val SUPPORTED = UiLanguages.serverLanguages.toSet()
    }
}
