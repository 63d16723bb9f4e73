/*
 * Loads one card for display, first from CardDetailCache and then from the network, and lets the
 * owner save edits to a note. loadCard drives fetchFromNetwork, and a fetched card reaches cardVo
 * only if no save has bumped detailRevision since the request began and the token captured at
 * construction still passes epochGate. saveNote patches the note, fetches the card again with that
 * token and writes it to the cache. Only after that does it publish the card and clear the draft.
 * Network subscriptions share one CompositeDisposable, which onCleared clears.
 */
package com.bravavio.aiows.android.home.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.CardDetailCache
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

/** Loads one note card and holds its edit draft state. */
class NoteDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val disposables = CompositeDisposable()
    private val _cardVo = MutableLiveData<CardVo>()
    val cardVo: LiveData<CardVo> = _cardVo
    private val _errorState = MutableLiveData<Boolean>()
    val errorState: LiveData<Boolean> = _errorState

    private val epochGate: AccountEpochGate = AccountEpochGates.get(application)
    /**
     * Captured once at construction. It is null when the gate snapshot has no owner fingerprint,
     * and then every network result is dropped and both canEdit and saveNote return false.
     */
    private val displayEpoch: AccountEpochToken? = epochGate.snapshot().ownerFingerprint?.let { owner ->
        epochGate.capture(owner)
    }
    private var loadedCardId: String? = null
    /**
     * Each saveNote call bumps this value. A fetch that started at an older value discards its
     * result, so a slow first load cannot overwrite the saved card.
     */
    private var detailRevision: Int = 0

    /** Draft held by the ViewModel so it survives configuration changes. */
    var draftTitle: String? = null
    var draftBody: String? = null

    /** Shows the cached card first, then refreshes it from the network. */
    fun loadCard(cardId: String) {
        if (cardId.isBlank()) {
            _errorState.value = true
            return
        }
        // A repeat call for the same id, such as after a rotation, skips reloading once a card is
        // shown.
        if (cardId == loadedCardId && _cardVo.value != null) return
        loadedCardId = cardId
        viewModelScope.launch {
            // The cached card is shown only if nothing is displayed yet, so it never replaces a
            // card already delivered.
            CardDetailCache.load(getApplication(), cardId)?.let { cachedCard ->
                if (_cardVo.value == null) _cardVo.value = cachedCard
            }
            fetchFromNetwork(cardId)
        }
    }

    private fun fetchFromNetwork(cardId: String) {
        val requestRevision = detailRevision
        val disposable = ApiClient.getApiService()
            .getCard(cardId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ envelope ->
                if (requestRevision != detailRevision) return@subscribe
                val token = displayEpoch
                if (token == null || !epochGate.isTokenValid(token)) return@subscribe
                if (envelope.success) {
                    _cardVo.value = envelope.data
                    // Persist the fresh detail for later cache loads.
                    viewModelScope.launch { CardDetailCache.save(getApplication(), envelope.data) }
                } else if (_cardVo.value == null) {
                    _errorState.value = true
                }
            }, { error ->
                Log.w(TAG, "fetchFromNetwork failed for $cardId", error)
                // Errors surface only when there is nothing to show, so a card already displayed
                // stays visible.
                if (_cardVo.value == null) _errorState.value = true
            })
        disposables.add(disposable)
    }

    fun canEdit(): Boolean {
        val card = _cardVo.value ?: return false
        // Editable only for a note owned by the current user while the captured token still
        // validates.
        return card.type == "note" && card.user_id == ProxyAuthManager.getInstance(getApplication()).getCurrentUserId() && displayEpoch?.let { epochGate.isTokenValid(it) } == true
    }

    suspend fun saveNote(title: String, markdown: String): Boolean {
        val card = _cardVo.value ?: return false
        val token = displayEpoch ?: return false
        if (!canEdit() || title.isBlank() || markdown.isBlank()) return false
        // Bumping the revision here makes any fetch still in flight drop its result.
        detailRevision += 1
        return try {
            val response = ApiClient.getApiService().patchNote(
                card.card_id,
                mapOf("title" to title, "payload" to mapOf("info" to mapOf("markdown" to markdown))),
                token,
            ).await()
            check(response.success && response.data.updated > 0)
            val detail = ApiClient.getApiService().getCard(card.card_id, token).await()
            check(detail.success && epochGate.isTokenValid(token))
            // Publishing waits for the cache write, and any failed check throws into the catch
            // below, which returns false.
            check(CardDetailCache.saveIfCurrent(getApplication(), detail.data, token))
            if (!epochGate.isTokenValid(token)) return false
            _cardVo.value = detail.data
            draftTitle = null
            draftBody = null
            true
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a false result.
            throw error
        } catch (e: Exception) {
            false
        }
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    companion object {
        private const val TAG = "NoteDetailViewModel"
    }
}
