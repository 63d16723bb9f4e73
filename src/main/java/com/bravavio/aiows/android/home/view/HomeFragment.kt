package com.bravavio.aiows.android.home.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.databinding.FragmentHomeBinding
import com.bravavio.aiows.android.home.adapter.HomeAdapter
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomeListProjection
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModelFactory
import com.bravavio.aiows.android.trans.CardMapper
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The home tab: the recordings list from the local card cache, refreshed from the server, with the
 * sample cards the server sends while the account has few recordings. Recording from the phone
 * starts here (the bottom-nav mic hands its request over).
 */
class HomeFragment : BaseFragment<FragmentHomeBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentHomeBinding =
        { inflater, container, _ -> FragmentHomeBinding.inflate(inflater, container, false) }

    internal lateinit var homeViewModel: HomeViewModel
    internal lateinit var cardRepository: CardRepository
    internal lateinit var adapter: HomeAdapter

    /** The rows the list shows, in display order. */
    internal val messages: MutableList<HomeCardTask> = ArrayList()

    /** Sample card ids of the last render; null before the first sample signal. */
    internal var renderedSampleCardIds: List<String>? = null

    private var renderJob: Job? = null
    private var refreshJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        cardRepository = CardRepository.getInstance(context)
        homeViewModel = ViewModelProvider(requireActivity(), HomeViewModelFactory.forContext(context))[HomeViewModel::class.java]
        adapter = HomeAdapter(ArrayList(), context)
        mBinding.homeRecyclerView.layoutManager = LinearLayoutManager(context)
        mBinding.homeRecyclerView.adapter = adapter
        mBinding.refreshLayout.setOnRefreshListener { refreshData() }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { CardTableRefreshObserver(this@HomeFragment)(this) }
                launch { SampleCardsRenderObserver(this@HomeFragment)(this) }
            }
        }
        renderMessages()
        refreshData()
    }

    /** A card table or the sample cards changed: rebuild the list from the cache. */
    internal fun scheduleReactiveRefresh() {
        renderMessages()
    }

    /** Rebuilds the rows from the cached cards plus the visible sample cards. */
    internal fun renderMessages() {
        if (!isViewAlive()) return
        renderJob?.cancel()
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            val cached = cardRepository.queryAllCards().map { CardMapper.INSTANCE.toVo(it) }
            val cards = cached + homeViewModel.sampleCards.filter { sample -> cached.none { it.card_id == sample.card_id } }
            val rows: List<HomeCardTask> = if (cards.isEmpty()) {
                listOf(HomeCardTask.EmptyState(HomeCardTask.EmptyState.Reason.NO_RECORDINGS))
            } else {
                HomeListProjection.group(
                    cards.map { card ->
                        HomeCardTask.Card(
                            title = card.title,
                            desc = card.payload.info.digest.orEmpty(),
                            type = HomeCardTask.Card.TYPE_SUMMARIZED,
                            cardVo = card,
                            cardFileInfoEntity = null,
                        )
                    },
                    homeViewModel.filterState.value.query,
                    homeViewModel.dateGroupCounts.value,
                    emptySet(),
                    Instant.now(),
                    ZoneId.systemDefault(),
                )
            }
            messages.clear()
            messages.addAll(rows)
            adapter.replaceAll(rows)
        }
    }

    /** Fetches the first page from the server into the cache; the cache observer renders it. */
    internal fun refreshData() {
        if (!isViewAlive()) return
        refreshJob?.cancel()
        refreshJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = cardRepository.fetchCardsRemote(
                    "transcript",
                    PAGE_SIZE,
                    null,
                    CardFilterQuery.DEFAULT.toCardsParams(Instant.now(), ZoneId.systemDefault()),
                )
                if (response.success) {
                    val split = SampleCards.split(response.data)
                    homeViewModel.onServerListPage(response.has_more, split.samples)
                    cardRepository.replaceAllPreservingTranscript(
                        split.real.map { CardMapper.INSTANCE.toEntity(it) },
                        acceptConfirmedEmpty = !response.has_more,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "refresh failed: ${e.javaClass.simpleName}")
                if (isViewAlive()) {
                    android.widget.Toast.makeText(requireContext(), R.string.home_load_failed_title, android.widget.Toast.LENGTH_SHORT).show()
                }
            } finally {
                if (isViewAlive()) mBinding.refreshLayout.isRefreshing = false
            }
            renderMessages()
        }
    }

    /** A Pro device may have finished meetings in the cloud: fetch the first page again. */
    fun refreshProCloudMeetings() = refreshData()

    /**
     * Starts a phone recording for the signed-in account; the request fails when nobody is
     * signed in.
     */
    fun startLocalPhoneRecording(request: HomePhoneRecordingRequest) {
        val context = context ?: return request.fail("")
        val userId = HybridAuthManager.getInstance(context).currentUserId
        val gate = AccountEpochGates.get(context)
        val token = gate.snapshot().ownerFingerprint?.let { gate.capture(it) }
        if (userId.isNullOrBlank() || token == null) {
            request.fail(getString(R.string.recording_quota_check_unavailable))
            return
        }
        com.bravavio.aiows.android.common.service.RecordingManager.getInstance()
            .apply { init(context) }
            .startRecording(userId, accountEpoch = token)
        request.dispatched()
    }

    companion object {
        private const val TAG = "HomeFragment"
        private const val PAGE_SIZE = 20

        fun newInstance(): HomeFragment = HomeFragment()
    }
}
