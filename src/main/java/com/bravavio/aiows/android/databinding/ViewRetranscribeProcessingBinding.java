/*
 * Binds the view_retranscribe_processing layout, a LinearLayout root with one required TextView.
 * Because there is only one lookup, bind needs no labeled block: it checks the single id directly
 * and throws a NullPointerException naming it when the view is absent.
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

public final class ViewRetranscribeProcessingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView retranscribeProcessingText;

    private ViewRetranscribeProcessingBinding(@NonNull LinearLayout rootView,
            @NonNull TextView retranscribeProcessingText) {
        this.rootView = rootView;
        this.retranscribeProcessingText = retranscribeProcessingText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewRetranscribeProcessingBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent and false, so the caller is responsible for attaching the returned
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewRetranscribeProcessingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Here parent only shapes the layout params. A true attachToParent requires a non-null
        // parent for the addView call below.
        View root = inflater.inflate(R.layout.view_retranscribe_processing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewRetranscribeProcessingBinding bind(@NonNull View rootView) {
        int id = R.id.retranscribeProcessingText;
        TextView retranscribeProcessingText = ViewBindings.findChildViewById(rootView, id);
        if (retranscribeProcessingText == null) {
            // Produces a name of the form package:id/retranscribeProcessingText for the message,
            // rather than the raw int.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Throws ClassCastException if rootView is not a LinearLayout.
        return new ViewRetranscribeProcessingBinding((LinearLayout) rootView,
                retranscribeProcessingText);
    }
}
