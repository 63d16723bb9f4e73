/*
 * Binds the recording edit header, a LinearLayout root with a title input and icon, date and
 * duration text, and a speakers entry with its list text, to typed final fields. bind looks up six
 * children by id in alphabetical field order, date first and title icon last. It throws a
 * NullPointerException naming the first one absent. The root itself is not looked up; it is cast
 * and kept only as rootView, with no second field for it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * 编辑录音 Header (`R.layout.item_fig_edit_recording_header` → {@link LinearLayout}):
 * 标题 `editRecordingTitleIcon` + `editRecordingTitle`、日期 `editRecordingMetaDate` +
 * 时长 `editRecordingMetaDuration`、说话人入口 `editRecordingSpeakersEntry` + 列表 `editRecordingSpeakersList`。
 */
public final class ItemFigEditRecordingHeaderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView editRecordingMetaDate;
    public final TextView editRecordingMetaDuration;
    /**
     * A LinearLayout container, not a text view; its list text is the separate
     * editRecordingSpeakersList.
     */
    public final LinearLayout editRecordingSpeakersEntry;
    public final TextView editRecordingSpeakersList;
    /**
     * An EditText, the only editable view in this header.
     */
    public final EditText editRecordingTitle;
    public final ImageView editRecordingTitleIcon;
    /**
     * Private, so every instance comes from bind with all six views already checked non-null.
     */
    private ItemFigEditRecordingHeaderBinding(LinearLayout rootView, TextView editRecordingMetaDate,
            TextView editRecordingMetaDuration, LinearLayout editRecordingSpeakersEntry,
            TextView editRecordingSpeakersList, EditText editRecordingTitle,
            ImageView editRecordingTitleIcon) {
        this.rootView = rootView;
        this.editRecordingMetaDate = editRecordingMetaDate;
        this.editRecordingMetaDuration = editRecordingMetaDuration;
        this.editRecordingSpeakersEntry = editRecordingSpeakersEntry;
        this.editRecordingSpeakersList = editRecordingSpeakersList;
        this.editRecordingTitle = editRecordingTitle;
        this.editRecordingTitleIcon = editRecordingTitleIcon;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemFigEditRecordingHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigEditRecordingHeaderBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_fig_edit_recording_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step sets id, searches the root's descendants, and breaks on null. With all six present
     * the constructor is reached; otherwise the code after the block runs with id still holding
     * the failed lookup.
     */
    public static ItemFigEditRecordingHeaderBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.editRecordingMetaDate;
            TextView editRecordingMetaDate = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (editRecordingMetaDate == null) {
                break missingId;
            }
            id = R.id.editRecordingMetaDuration;
            TextView editRecordingMetaDuration = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (editRecordingMetaDuration == null) {
                break missingId;
            }
            id = R.id.editRecordingSpeakersEntry;
            // The cast relies on the layout: a view with this id that is not a LinearLayout throws
            // ClassCastException rather than the missing-view error.
            LinearLayout editRecordingSpeakersEntry = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (editRecordingSpeakersEntry == null) {
                break missingId;
            }
            id = R.id.editRecordingSpeakersList;
            TextView editRecordingSpeakersList = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (editRecordingSpeakersList == null) {
                break missingId;
            }
            id = R.id.editRecordingTitle;
            EditText editRecordingTitle = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (editRecordingTitle == null) {
                break missingId;
            }
            id = R.id.editRecordingTitleIcon;
            ImageView editRecordingTitleIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (editRecordingTitleIcon == null) {
                break missingId;
            }
            // This root cast is the first check of the root's type, done only after all six
            // children are found.
            return new ItemFigEditRecordingHeaderBinding((LinearLayout) rootView,
                    editRecordingMetaDate, editRecordingMetaDuration, editRecordingSpeakersEntry,
                    editRecordingSpeakersList, editRecordingTitle, editRecordingTitleIcon);
        }
        // With only the title icon absent, id is R.id.editRecordingTitleIcon and the message ends
        // in id/editRecordingTitleIcon.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
