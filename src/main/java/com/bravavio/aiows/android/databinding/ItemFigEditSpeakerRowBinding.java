/*
 * Binds the speaker row used when editing a recording. Its LinearLayout root holds a display row
 * with label, edit control and AI badge; an edit row with input, confirm and error views; a
 * LearningIntentSelector; and a learning-result text. bind requires all ten children, checking
 * them in alphabetical field order from figEditSpeakerAiBadge to figEditSpeakerLearningResult. It
 * throws a NullPointerException naming the first one absent. The display and edit rows are
 * separate LinearLayout fields, so each row can be shown or hidden as one view; the instance holds
 * only these references.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.voiceprint.view.LearningIntentSelector;

/**
 * 编辑录音 Speaker 列表行 (`R.layout.item_fig_edit_speaker_row` → {@link LinearLayout}):
 * 显示行 `figEditSpeakerDisplayRow`（`figEditSpeakerLabel`、`figEditSpeakerEdit`、`figEditSpeakerAiBadge`）；
 * 编辑行 `figEditSpeakerEditRow`（`figEditSpeakerInput`、`figEditSpeakerConfirm`、`figEditSpeakerError`）；
 * 学习意图选择 `figEditSpeakerLearningIntent` + 学习结果 `figEditSpeakerLearningResult`。
 */
public final class ItemFigEditSpeakerRowBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView figEditSpeakerAiBadge;
    public final TextView figEditSpeakerConfirm;
    public final LinearLayout figEditSpeakerDisplayRow;
    public final TextView figEditSpeakerEdit;
    public final LinearLayout figEditSpeakerEditRow;
    public final TextView figEditSpeakerError;
    public final EditText figEditSpeakerInput;
    public final TextView figEditSpeakerLabel;
    /**
     * A custom view type from the voiceprint package; bind casts to it directly, so the layout
     * must use that class for this id.
     */
    public final LearningIntentSelector figEditSpeakerLearningIntent;
    public final TextView figEditSpeakerLearningResult;
    /**
     * Parameters follow the same alphabetical order as the fields and the lookups in bind. Since
     * many are TextView, swapping two positions here or in the call would still compile and
     * silently bind the wrong views.
     */
    private ItemFigEditSpeakerRowBinding(LinearLayout rootView, TextView figEditSpeakerAiBadge,
            TextView figEditSpeakerConfirm, LinearLayout figEditSpeakerDisplayRow,
            TextView figEditSpeakerEdit, LinearLayout figEditSpeakerEditRow,
            TextView figEditSpeakerError, EditText figEditSpeakerInput,
            TextView figEditSpeakerLabel, LearningIntentSelector figEditSpeakerLearningIntent,
            TextView figEditSpeakerLearningResult) {
        this.rootView = rootView;
        this.figEditSpeakerAiBadge = figEditSpeakerAiBadge;
        this.figEditSpeakerConfirm = figEditSpeakerConfirm;
        this.figEditSpeakerDisplayRow = figEditSpeakerDisplayRow;
        this.figEditSpeakerEdit = figEditSpeakerEdit;
        this.figEditSpeakerEditRow = figEditSpeakerEditRow;
        this.figEditSpeakerError = figEditSpeakerError;
        this.figEditSpeakerInput = figEditSpeakerInput;
        this.figEditSpeakerLabel = figEditSpeakerLabel;
        this.figEditSpeakerLearningIntent = figEditSpeakerLearningIntent;
        this.figEditSpeakerLearningResult = figEditSpeakerLearningResult;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemFigEditSpeakerRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigEditSpeakerRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated with parent for layout params but not attached. The addView below attaches it
        // when attachToParent is true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.item_fig_edit_speaker_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Ten lookups each set id before searching. For example, if the error text and the input are
     * both missing, the break happens at figEditSpeakerError, since it comes first, and the input
     * is never looked up.
     */
    public static ItemFigEditSpeakerRowBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.figEditSpeakerAiBadge;
            TextView figEditSpeakerAiBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerAiBadge == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerConfirm;
            TextView figEditSpeakerConfirm = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerConfirm == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerDisplayRow;
            LinearLayout figEditSpeakerDisplayRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerDisplayRow == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerEdit;
            TextView figEditSpeakerEdit = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerEdit == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerEditRow;
            LinearLayout figEditSpeakerEditRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerEditRow == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerError;
            TextView figEditSpeakerError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerError == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerInput;
            // An EditText cast; a view with this id of another type throws ClassCastException
            // instead of the missing-view exception.
            EditText figEditSpeakerInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerInput == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerLabel;
            TextView figEditSpeakerLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerLabel == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerLearningIntent;
            // Found by id like the plain widgets, so the selector must be a descendant of the
            // root, not the root itself.
            LearningIntentSelector figEditSpeakerLearningIntent =
                    (LearningIntentSelector) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerLearningIntent == null) {
                break missingId;
            }
            id = R.id.figEditSpeakerLearningResult;
            TextView figEditSpeakerLearningResult = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (figEditSpeakerLearningResult == null) {
                break missingId;
            }
            // Reached only when all ten lookups succeed, so no field of the result is null; the
            // root's type is checked by this cast at the end.
            return new ItemFigEditSpeakerRowBinding((LinearLayout) rootView,
                    figEditSpeakerAiBadge, figEditSpeakerConfirm, figEditSpeakerDisplayRow,
                    figEditSpeakerEdit, figEditSpeakerEditRow, figEditSpeakerError,
                    figEditSpeakerInput, figEditSpeakerLabel, figEditSpeakerLearningIntent,
                    figEditSpeakerLearningResult);
        }
        // id here names the first failed lookup, and getResourceName expands it to package:id/name
        // form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
