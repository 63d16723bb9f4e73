/*
 * Binds item_upload_status: a CardView root and nine TextViews, including the two btn-prefixed
 * ones, which are plain TextViews rather than Button widgets. Both inflate overloads end in bind.
 * bind resolves all nine ids before constructing, so a returned binding has every field set. The
 * object holds no state beyond these final references.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemUploadStatusBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    /**
     * Declared as TextView, so the view with id btn_discard must be a TextView or a subclass, or
     * the cast on lookup fails.
     */
    @NonNull
    public final TextView btnDiscard;

    @NonNull
    public final TextView btnRetry;

    @NonNull
    public final TextView tvCard;

    @NonNull
    public final TextView tvDiscardRetained;

    @NonNull
    public final TextView tvFailureReason;

    @NonNull
    public final TextView tvFileName;

    @NonNull
    public final TextView tvMeta;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvTime;

    /**
     * Private. The nine children are passed in the same order that bind looks them up.
     */
    private ItemUploadStatusBinding(@NonNull CardView rootView, @NonNull TextView btnDiscard,
            @NonNull TextView btnRetry, @NonNull TextView tvCard,
            @NonNull TextView tvDiscardRetained, @NonNull TextView tvFailureReason,
            @NonNull TextView tvFileName, @NonNull TextView tvMeta, @NonNull TextView tvStatus,
            @NonNull TextView tvTime) {
        this.rootView = rootView;
        this.btnDiscard = btnDiscard;
        this.btnRetry = btnRetry;
        this.tvCard = tvCard;
        this.tvDiscardRetained = tvDiscardRetained;
        this.tvFailureReason = tvFailureReason;
        this.tvFileName = tvFileName;
        this.tvMeta = tvMeta;
        this.tvStatus = tvStatus;
        this.tvTime = tvTime;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        // Typed as CardView, so card-specific methods are available without a cast.
        return rootView;
    }

    @NonNull
    public static ItemUploadStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemUploadStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is used here only for layout params. Adding to it is a separate step that throws
        // NullPointerException if attachToParent is true and parent is null.
        View root = inflater.inflate(R.layout.item_upload_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemUploadStatusBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // Nine guarded lookups run in id-name order, btn_discard through tv_time. For example,
        // with tv_card and tv_time both absent, the break at tv_card leaves id = R.id.tv_card, and
        // tv_time is never checked.
        missingId: {
            id = R.id.btn_discard;
            TextView btnDiscard = ViewBindings.findChildViewById(rootView, id);
            if (btnDiscard == null) {
                break missingId;
            }

            id = R.id.btn_retry;
            TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnRetry == null) {
                break missingId;
            }

            id = R.id.tv_card;
            TextView tvCard = ViewBindings.findChildViewById(rootView, id);
            if (tvCard == null) {
                break missingId;
            }

            id = R.id.tv_discard_retained;
            TextView tvDiscardRetained = ViewBindings.findChildViewById(rootView, id);
            if (tvDiscardRetained == null) {
                break missingId;
            }

            id = R.id.tv_failure_reason;
            TextView tvFailureReason = ViewBindings.findChildViewById(rootView, id);
            if (tvFailureReason == null) {
                break missingId;
            }

            id = R.id.tv_file_name;
            TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
            if (tvFileName == null) {
                break missingId;
            }

            id = R.id.tv_meta;
            TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvMeta == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tv_time;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            // The cast fails with ClassCastException when bind is handed a root that is not a
            // CardView.
            return new ItemUploadStatusBinding((CardView) rootView, btnDiscard, btnRetry, tvCard,
                    tvDiscardRetained, tvFailureReason, tvFileName, tvMeta, tvStatus, tvTime);
        }
        // Converts the failing id to its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
