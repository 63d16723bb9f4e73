/*
 * Shows contacts whose memory is marked removed in a bottom sheet, loads them page by page, and
 * lets the user restore each one. onViewCreated captures an account token from the epoch gate.
 * loadPage and restore run only while that token is valid, and they drop any result that arrives
 * after the view is gone or the token stops being valid. The loading and restoring flags keep the
 * two kinds of request from overlapping. render rebuilds the whole list from people, cursor and
 * those flags after every change of state.
 */
package com.bravavio.aiows.android.memory.view

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.common.utils.dpToPx
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import io.reactivex.rxjava3.disposables.CompositeDisposable

class RemovedPeopleSheet : BottomSheetDialogFragment() {
    private var owner: AccountEpochToken? = null
    private val requests = CompositeDisposable()
    /**
     * Keyed by cardId in insertion order, so a contact returned on two pages is stored once and
     * keeps its first position.
     */
    private val people = linkedMapOf<String, ContactBean>()
    /**
     * Passed unchanged to removedContacts as the page to fetch. Once a page has arrived, null
     * means there is no further page to offer.
     */
    private var cursor: String? = null
    private var loading = false
    private var restoring = false
    private var failed = false
    private var list: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp converted with the display density, for example 40 px at density 2.
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        return ScrollView(context).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // owner stays null when the snapshot has no owner fingerprint, and then loadPage and
        // restore return without sending anything.
        owner = AccountEpochGates.get(requireContext()).let { gate ->
            gate.snapshot().ownerFingerprint?.let(gate::capture)
        }
        loadPage()
    }

    override fun onDestroyView() {
        // Clearing disposes in-flight requests, so their callbacks cannot touch a destroyed view.
        // The reset state makes a recreated view start again from the first page.
        requests.clear()
        people.clear()
        list = null
        owner = null
        cursor = null
        loading = false
        restoring = false
        super.onDestroyView()
    }

    private fun loadPage() {
        val context = context ?: return
        val gate = AccountEpochGates.get(context)
        val token = owner?.takeIf(gate::isTokenValid) ?: return
        // Only one request runs at a time, whether it is a page load or a restore.
        if (loading || restoring) return
        val requestCursor = cursor
        loading = true
        failed = false
        // Rendering before the request shows the loading text and disables every restore button.
        render()
        requests.add(MemoryRepository.subscribeUi(MemoryRepository.removedContacts(requestCursor, token)) { result ->
            if (list == null || !gate.isTokenValid(token)) return@subscribeUi
            loading = false
            val page = (result as? MemoryResult.Success)?.data
            if (page == null) failed = true else {
                // Only items with memoryRemoved exactly true are kept; a null flag counts as not
                // removed.
                page.items.filter { it.memoryRemoved == true }.forEach { people[it.cardId] = it }
                val next = page.nextCursor
                // The cursor is dropped when hasMore is false or the server repeats the cursor it
                // was given. For example, a request for "a" that returns nextCursor "a" would
                // reload the same page forever, so Load more is hidden.
                cursor = if (next == null || !page.hasMore || next == requestCursor) null else next
            }
            render()
        })
    }

    private fun restore(person: ContactBean) {
        val context = context ?: return
        val gate = AccountEpochGates.get(context)
        val token = owner?.takeIf(gate::isTokenValid) ?: return
        if (restoring || loading) return
        restoring = true
        render()
        requests.add(MemoryRepository.subscribeUi(MemoryRepository.setContactMemoryRemoved(person.cardId, false, token)) { result ->
            if (list == null || !gate.isTokenValid(token)) return@subscribeUi
            restoring = false
            val accepted = (result as? MemoryResult.Success)?.data
            // Counts as restored only when the reply names the same contact and reports removed as
            // false. Any other reply, including a failure, shows a toast and keeps the person
            // listed.
            if (accepted?.contactId == person.cardId && accepted.removed == false) {
                people.remove(person.cardId)
                // The result goes to a view model scoped to the activity, so the record outlives
                // this sheet.
                ViewModelProvider(requireActivity()).get(MemoryRestorationResults::class.java)
                    .record(token, person.copy(memoryRemoved = false))
                // The parent's listener receives the restored card id under RESTORED_ID.
                parentFragmentManager.setFragmentResult(VISIBILITY_CHANGED, Bundle().apply {
                    putString(RESTORED_ID, person.cardId)
                })
            } else {
                ToastHelper.showMessage(context, R.string.memory_visibility_failed)
            }
            render()
        })
    }

    private fun render() {
        val list = list ?: return
        val context = list.context
        // Every call starts from an empty container and rebuilds the heading, rows and footer.
        list.removeAllViews()
        list.addView(TextView(context).apply {
            setText(R.string.memory_removed_people)
            textSize = 20f
            ViewCompat.setAccessibilityHeading(this, true)
        })
        people.values.forEach { person ->
            list.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = 56.dpToPx(context)
                addView(TextView(context).apply { text = person.displayName() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(secondaryAction(context).apply {
                    setText(R.string.memory_restore_person)
                    contentDescription = context.getString(R.string.memory_restore_person_accessibility, person.displayName())
                    // Restore buttons stay disabled while any request is running.
                    isEnabled = !loading && !restoring
                    setOnClickListener { restore(person) }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 12.dpToPx(context)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dpToPx(context) })
        }
        // For the footer, the loading text wins first. After that comes Retry on failure, then
        // Load more while a cursor remains. The empty message appears only when nothing is listed
        // and nothing is pending.
        if (loading) list.addView(TextView(context).apply { setText(R.string.loading_data) })
        else if (failed || cursor != null) {
            list.addView(secondaryAction(context).apply {
                setText(if (failed) R.string.home_page_retry else R.string.memory_removed_load_more)
                isEnabled = !restoring
                setOnClickListener { loadPage() }
            })
        } else if (people.isEmpty()) list.addView(TextView(context).apply { setText(R.string.memory_no_removed_people) })
    }

    /**
     * Shared style for the restore buttons and the footer button, with a minimum touch height of
     * 48 dp.
     */
    private fun secondaryAction(context: Context) = AppCompatButton(context).apply {
        isAllCaps = false
        stateListAnimator = null
        minimumHeight = 48.dpToPx(context)
        setBackgroundResource(R.drawable.bg_fig_quota_upsell_secondary)
        supportBackgroundTintList = null
        setTextColor(ContextCompat.getColorStateList(context, R.color.fig_dialog_button_link_text))
        setPadding(16.dpToPx(context), 0, 16.dpToPx(context), 0)
    }

    companion object {
        const val TAG = "RemovedPeopleSheet"
        const val VISIBILITY_CHANGED = "person-memory-visibility-changed"
        const val RESTORED_ID = "restored-id"
    }
}
