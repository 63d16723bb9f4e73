/*
 * Holds direct references to the four TextViews of the item_subscription_compare_row layout, whose
 * root is a LinearLayout. Both inflate overloads end in bind. bind builds an instance only when
 * every child id is found and throws otherwise, so a returned object never carries a null field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemSubscriptionCompareRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvCompareBasic;

    @NonNull
    public final TextView tvCompareLabel;

    @NonNull
    public final TextView tvCompareMax;

    @NonNull
    public final TextView tvComparePro;

    private ItemSubscriptionCompareRowBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvCompareBasic, @NonNull TextView tvCompareLabel,
            @NonNull TextView tvCompareMax, @NonNull TextView tvComparePro) {
        this.rootView = rootView;
        this.tvCompareBasic = tvCompareBasic;
        this.tvCompareLabel = tvCompareLabel;
        this.tvCompareMax = tvCompareMax;
        this.tvComparePro = tvComparePro;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSubscriptionCompareRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the root gets no layout params from a parent
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSubscriptionCompareRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from parent
        // and still return the row root rather than parent. Attaching is a separate step, and it
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_subscription_compare_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSubscriptionCompareRowBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // A failed lookup breaks out of this block with id still holding the failing id. Checks
        // run in the order basic, label, max, pro, so with label and pro both absent the message
        // names tv_compare_label.
        missingId: {
            id = R.id.tv_compare_basic;
            TextView tvCompareBasic = ViewBindings.findChildViewById(rootView, id);
            if (tvCompareBasic == null) {
                break missingId;
            }

            id = R.id.tv_compare_label;
            TextView tvCompareLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvCompareLabel == null) {
                break missingId;
            }

            id = R.id.tv_compare_max;
            TextView tvCompareMax = ViewBindings.findChildViewById(rootView, id);
            if (tvCompareMax == null) {
                break missingId;
            }

            id = R.id.tv_compare_pro;
            TextView tvComparePro = ViewBindings.findChildViewById(rootView, id);
            if (tvComparePro == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout.
            return new ItemSubscriptionCompareRowBinding((LinearLayout) rootView, tvCompareBasic,
                    tvCompareLabel, tvCompareMax, tvComparePro);
        }
        // Turns the numeric id into its full resource name, such as package:id/tv_compare_max, for
        // the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
