/*
 * Wires an action-item row so a long press copies text from the row, its checkbox and each
 * TextView under the text root, while taps on those texts go to the row's own click. The owner
 * label also forwards taps to the row, unless the assignee binder makes it a speaker target; in
 * that case the owner icon clicks through to the label instead.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.common.network.bean.ActionItem
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.trans.translation.TranslationHoldCopy

internal object ActionItemRowInteractions {
    fun bind(
        row: View,
        textRoot: View,
        checkbox: View,
        owner: TextView,
        ownerIcon: View,
        item: ActionItem,
        people: List<PersonData>?,
        editable: Boolean,
        copyTask: () -> String,
        onSpeaker: (String) -> Unit,
    ) {
        TranslationHoldCopy.install(row, copyTask)
        TranslationHoldCopy.install(checkbox, copyTask)
        attachCopy(copyTask, row, textRoot)

        ActionItemAssigneeViewBinder.bind(owner, item, people, editable, onSpeaker)

        // Read only after binding, because ActionItemAssigneeViewBinder.bind decides the owner's
        // speaker-target state.
        val speakerTarget = ActionItemAssigneeViewBinder.isSpeakerTarget(owner)
        if (!speakerTarget) {
            owner.setOnClickListener { row.performClick() }
        }
        // A null listener clears any icon listener set earlier.
        ownerIcon.setOnClickListener(
            if (speakerTarget) View.OnClickListener { owner.performClick() } else null,
        )
        ownerIcon.isClickable = speakerTarget
    }

    private fun attachCopy(copyTask: () -> String, row: View, root: View) {
        // TextViews get click forwarding and copy, ViewGroups are walked recursively, and other
        // views are left unchanged.
        if (root is TextView) {
            root.setOnClickListener { row.performClick() }
            TranslationHoldCopy.install(root, copyTask)
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                attachCopy(copyTask, row, root.getChildAt(index))
            }
        }
    }
}
