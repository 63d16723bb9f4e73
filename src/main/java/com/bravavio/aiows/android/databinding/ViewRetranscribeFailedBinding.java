/*
 * Binds the view_retranscribe_failed layout, whose LinearLayout root holds an ImageView and two
 * TextViews. bind looks for them in the order close, retry, text. inflate builds the tree and
 * passes its root to bind, which either returns a binding holding all three views or throws a
 * NullPointerException naming the first absent id. The fields are final and keep the views that
 * were found when bind ran.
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

public final class ViewRetranscribeFailedBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView retranscribeFailedClose;

    /**
     * retranscribeFailedRetry is typed as a TextView, so the layout may put any TextView subclass
     * under this id, but no other kind of View.
     */
    @NonNull
    public final TextView retranscribeFailedRetry;

    @NonNull
    public final TextView retranscribeFailedText;

    private ViewRetranscribeFailedBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView retranscribeFailedClose, @NonNull TextView retranscribeFailedRetry,
            @NonNull TextView retranscribeFailedText) {
        this.rootView = rootView;
        this.retranscribeFailedClose = retranscribeFailedClose;
        this.retranscribeFailedRetry = retranscribeFailedRetry;
        this.retranscribeFailedText = retranscribeFailedText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewRetranscribeFailedBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no container layout params and is not attached; the caller
        // attaches it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewRetranscribeFailedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed to the inflater so that it returns this layout's root and not the
        // parent. The manual addView below does the attaching, and it needs a non-null parent.
        View root = inflater.inflate(R.layout.view_retranscribe_failed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewRetranscribeFailedBinding bind(@NonNull View rootView) {
        // Leaves the block holding the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.retranscribeFailedClose;
            // A view under this id that is not an ImageView throws ClassCastException at this
            // assignment.
            ImageView retranscribeFailedClose = ViewBindings.findChildViewById(rootView, id);
            if (retranscribeFailedClose == null) {
                break missingId;
            }

            id = R.id.retranscribeFailedRetry;
            TextView retranscribeFailedRetry = ViewBindings.findChildViewById(rootView, id);
            if (retranscribeFailedRetry == null) {
                break missingId;
            }

            id = R.id.retranscribeFailedText;
            TextView retranscribeFailedText = ViewBindings.findChildViewById(rootView, id);
            if (retranscribeFailedText == null) {
                break missingId;
            }

            // rootView is cast without a check, so a root that is not a LinearLayout throws
            // ClassCastException.
            return new ViewRetranscribeFailedBinding((LinearLayout) rootView,
                    retranscribeFailedClose, retranscribeFailedRetry, retranscribeFailedText);
        }
        // Example: if close and retry are found but text is absent, id is
        // R.id.retranscribeFailedText at this point, and the message ends with its full resource
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
