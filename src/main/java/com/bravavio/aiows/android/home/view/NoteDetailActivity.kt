package com.bravavio.aiows.android.home.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.databinding.ActivityNoteDetailBinding
import com.bravavio.aiows.android.databinding.FragmentNoteDetailBinding
import com.bravavio.aiows.android.home.viewmodel.NoteDetailViewModel
import io.noties.markwon.Markwon

/** Shows one note card (its title and markdown body), opened from notes, memory and chat citations. */
class NoteDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNoteDetailBinding
    private val viewModel: NoteDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoteDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.titleText.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        binding.backBtn.setOnClickListener { finish() }
        binding.editBtn.visibility = View.GONE
        binding.moreBtn.visibility = View.GONE
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, NoteDetailFragment())
                .commit()
        }
        viewModel.cardVo.observe(this) { card ->
            card.title?.takeIf { it.isNotBlank() }?.let { binding.titleText.text = it }
        }
        viewModel.loadCard(intent.getStringExtra(EXTRA_CARD_ID).orEmpty())
    }

    /** The note's content, from the activity's view model. */
    class NoteDetailFragment : BaseFragment<FragmentNoteDetailBinding>() {
        override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentNoteDetailBinding =
            { inflater, container, _ -> FragmentNoteDetailBinding.inflate(inflater, container, false) }

        private val viewModel: NoteDetailViewModel by lazy {
            (requireActivity() as NoteDetailActivity).viewModel
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            viewModel.cardVo.observe(viewLifecycleOwner) { card ->
                val markdown = card.payload.info.markdown.orEmpty()
                mBinding.noteTitle.text = card.title.orEmpty()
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

        fun newInstance(context: Context, cardId: String, title: String?): Intent =
            Intent(context, NoteDetailActivity::class.java)
                .putExtra(EXTRA_CARD_ID, cardId)
                .putExtra(EXTRA_TITLE, title)
    }
}
