/*
 * Opens one note by card id. The activity asks its view model to load the card, and both the
 * activity and the nested fragment observe that same cardVo: the activity for its toolbar title
 * and buttons, the fragment for the rendered content. The title passed in the intent shows at once
 * and is replaced only by a non-blank card title. The editor sheet saves through a suspending call
 * and keeps the typed text in the view model between openings.
 */
package com.bravavio.aiows.android.home.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityNoteDetailBinding
import com.bravavio.aiows.android.databinding.FragmentNoteDetailBinding
import com.bravavio.aiows.android.databinding.SheetNoteEditorBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.home.viewmodel.NoteDetailViewModel
import io.noties.markwon.Markwon
import kotlinx.coroutines.launch

/**
 * Shows one note card (its title and markdown body), opened from notes, memory and chat citations.
 * The edit button shows where the view model allows editing ([NoteDetailViewModel.canEdit]) and
 * saves the edited title and body through [NoteDetailViewModel.saveNote]; the more button offers
 * copying the note.
 */
class NoteDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNoteDetailBinding
    /**
     * Activity-scoped; the fragment reads this same instance, so one load feeds the observers of
     * both.
     */
    private val viewModel: NoteDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoteDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.titleText.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        binding.backBtn.setOnClickListener { finish() }
        // Hidden until the first card arrives; showEditor and copyNote return early without a card
        // anyway.
        binding.editBtn.visibility = View.GONE
        binding.moreBtn.visibility = View.GONE
        binding.editBtn.setOnClickListener { showEditor() }
        binding.moreBtn.setOnClickListener { showMore() }
        // Added only on first creation: after recreation the fragment manager restores the
        // fragment already in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, NoteDetailFragment())
                .commit()
        }
        viewModel.cardVo.observe(this) { card ->
            card.title?.takeIf { it.isNotBlank() }?.let { binding.titleText.text = it }
            binding.editBtn.visibility = if (viewModel.canEdit()) View.VISIBLE else View.GONE
            binding.moreBtn.visibility = View.VISIBLE
        }
        viewModel.loadCard(intent.getStringExtra(EXTRA_CARD_ID).orEmpty())
    }

    private fun showMore() {
        // The sheet is titled with whatever the toolbar shows, which is the intent title until a
        // non-blank card title replaces it.
        FigActionSheet.show(this, binding.titleText.text,
            listOf(FigActionSheet.Action(R.string.fig_note_detail_menu_copy, R.drawable.ic_ai_msg_copy) { copyNote() }))
    }

    private fun copyNote() {
        val card = viewModel.cardVo.value ?: return
        // Blank parts are dropped before joining: title Plan with a blank body copies Plan alone,
        // and with body Buy milk copies Plan, a newline, then Buy milk.
        val text = listOf(card.title.orEmpty(), card.payload.info.markdown.orEmpty()).filter { it.isNotBlank() }.joinToString("\n")
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(getString(R.string.fig_note_title), text))
        ToastHelper.showMessage(this, R.string.fig_note_detail_copied)
    }

    /** The note editor: its draft is kept in the view model; a save that fails keeps the editor open. */
    private fun showEditor() {
        val card = viewModel.cardVo.value ?: return
        if (!viewModel.canEdit()) return
        val editor = SheetNoteEditorBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(editor.root)
        // A draft stored by an earlier save tap takes precedence over the card, so text from a
        // failed save comes back when the editor is reopened.
        editor.noteEditTitle.setText(viewModel.draftTitle ?: card.title.orEmpty())
        editor.noteEditBody.setText(viewModel.draftBody ?: card.payload.info.markdown.orEmpty())
        editor.noteEditCancel.setOnClickListener { dialog.dismiss() }
        editor.noteEditSave.setOnClickListener {
            val title = editor.noteEditTitle.text.toString()
            val body = editor.noteEditBody.text.toString()
            viewModel.draftTitle = title
            viewModel.draftBody = body
            // Disabled while saveNote runs so repeated taps cannot start overlapping saves; it is
            // re-enabled on both outcomes.
            editor.noteEditSave.isEnabled = false
            lifecycleScope.launch {
                val saved = viewModel.saveNote(title, body)
                editor.noteEditSave.isEnabled = true
                if (saved) {
                    dialog.dismiss()
                } else {
                    // On failure the sheet stays open with the typed text and an error line, so
                    // the user can try again.
                    editor.noteEditError.setText(R.string.ai_note_save_failed)
                    editor.noteEditError.visibility = View.VISIBLE
                }
            }
        }
        dialog.show()
    }

    /** The note's content, from the activity's view model. */
    class NoteDetailFragment : BaseFragment<FragmentNoteDetailBinding>() {
        override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentNoteDetailBinding =
            { inflater, container, _ -> FragmentNoteDetailBinding.inflate(inflater, container, false) }

        /**
         * Lazy because the activity is reachable only once the fragment is attached; the cast
         * requires this fragment to be hosted by NoteDetailActivity.
         */
        private val viewModel: NoteDetailViewModel by lazy {
            (requireActivity() as NoteDetailActivity).viewModel
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Bound to the view lifecycle, so the observer stops when the view is destroyed and is
            // added afresh with the next view.
            viewModel.cardVo.observe(viewLifecycleOwner) { card ->
                val markdown = card.payload.info.markdown.orEmpty()
                mBinding.noteTitle.text = card.title.orEmpty()
                // The empty hint covers both a blank body and, through errorState below, a failed
                // load; a false errorState leaves the hint as the card set it.
                mBinding.emptyHint.visibility = if (markdown.isBlank()) View.VISIBLE else View.GONE
                Markwon.create(requireContext()).setMarkdown(mBinding.noteContent, markdown)
            }
            viewModel.errorState.observe(viewLifecycleOwner) { failed ->
                if (failed) mBinding.emptyHint.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val EXTRA_CARD_ID = "card_id"
        private const val EXTRA_TITLE = "title"

        /**
         * Builds the launch intent; a null title leaves the toolbar empty until the card arrives.
         */
        fun newInstance(context: Context, cardId: String, title: String?): Intent =
            Intent(context, NoteDetailActivity::class.java)
                .putExtra(EXTRA_CARD_ID, cardId)
                .putExtra(EXTRA_TITLE, title)
    }
}
