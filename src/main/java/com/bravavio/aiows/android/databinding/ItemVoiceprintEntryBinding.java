/*
 * Binds item_voiceprint_entry: a LinearLayout root with an ImageView (btnEntryDelete) and two
 * TextViews. bind resolves all three by id and returns a binding only when each is found;
 * otherwise it throws with the missing id's resource name. Both inflate overloads delegate to
 * bind.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemVoiceprintEntryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * An ImageView, not a Button. The lookup in bind casts the view with id btn_entry_delete to
     * ImageView.
     */
    @NonNull
    public final ImageView btnEntryDelete;

    @NonNull
    public final TextView tvEntryDetail;

    @NonNull
    public final TextView tvEntryName;

    private ItemVoiceprintEntryBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView btnEntryDelete, @NonNull TextView tvEntryDetail,
            @NonNull TextView tvEntryName) {
        this.rootView = rootView;
        this.btnEntryDelete = btnEntryDelete;
        this.tvEntryDetail = tvEntryDetail;
        this.tvEntryName = tvEntryName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVoiceprintEntryBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the inflater creates no parent-derived layout params for the
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVoiceprintEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Returns this item's root, not parent, because attachToRoot is false. Attaching, if asked
        // for, follows and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_voiceprint_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVoiceprintEntryBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // Checks the delete button, then the detail, then the name, and the first null exits the
        // block with id pointing at it. For example, a missing tv_entry_detail stops the checks
        // before tv_entry_name is looked up.
        missingId: {
            id = R.id.btn_entry_delete;
            ImageView btnEntryDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnEntryDelete == null) {
                break missingId;
            }

            id = R.id.tv_entry_detail;
            TextView tvEntryDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvEntryDetail == null) {
                break missingId;
            }

            id = R.id.tv_entry_name;
            TextView tvEntryName = ViewBindings.findChildViewById(rootView, id);
            if (tvEntryName == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws.
            return new ItemVoiceprintEntryBinding((LinearLayout) rootView, btnEntryDelete,
                    tvEntryDetail, tvEntryName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
