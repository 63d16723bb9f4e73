/*
 * A tab placeholder that shows a title passed through its fragment arguments.
 */
package com.bravavio.aiows.android.home.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.databinding.FragmentEmptyPlaceholderBinding

/** 占位 Tab 内容 */
class EmptyFragment : BaseFragment<FragmentEmptyPlaceholderBinding>() {

    /**
     * The title travels in the arguments bundle, which the system restores when the fragment is
     * recreated.
     */
    companion object {
        private const val ARG_TITLE = "arg_title"
        fun newInstance(title: String) = EmptyFragment().apply {
            arguments = Bundle().apply { putString(ARG_TITLE, title) }
        }
    }

    override val bindingInflater: (inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?) -> FragmentEmptyPlaceholderBinding =
        { inflater, parent, _ -> FragmentEmptyPlaceholderBinding.inflate(inflater, parent, false) }
    override fun initView() {
        super.initView()
        // A missing argument shows an empty title.
        mBinding.placeholderTitle.text = arguments?.getString(ARG_TITLE).orEmpty()
    }
}
