/*
 * Binds the loading-state layout, a container with a progress bar and text, inflated directly into
 * a required parent so that the parent serves as root. bind finds the three views by ID and stores
 * them, throwing with the missing ID's name if any is absent.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * Binding for {@link R.layout#view_loading_state}: progress + loading text.
 */
public final class ViewLoadingStateBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final LinearLayout loadingContainer;

    @NonNull
    public final TextView loadingText;

    @NonNull
    public final ProgressBar progressBar;

    private ViewLoadingStateBinding(@NonNull View rootView,
            @NonNull LinearLayout loadingContainer,
            @NonNull TextView loadingText,
            @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.loadingContainer = loadingContainer;
        this.loadingText = loadingText;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLoadingStateBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // A null parent throws at once with the message "parent"; no overload here inflates
        // detached.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Attaches the layout's views to parent, so binding the parent finds them among its
        // children.
        inflater.inflate(R.layout.view_loading_state, parent);
        return bind(parent);
    }

    @NonNull
    public static ViewLoadingStateBinding bind(@NonNull View rootView) {
        // Still holds the ID of the failed lookup when control leaves the labeled block.
        int id;
        missingId:
        {
            id = R.id.loadingContainer;
            LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
            if (loadingContainer == null) {
                break missingId;
            }

            id = R.id.loadingText;
            TextView loadingText = ViewBindings.findChildViewById(rootView, id);
            if (loadingText == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            return new ViewLoadingStateBinding(rootView, loadingContainer, loadingText, progressBar);
        }
        // Reached only through a break; a layout without progressBar, for example, yields a
        // message naming that ID after the first two lookups succeed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
