/*
 * Binds the view_voiceprint_learning_intent layout's six children, two label, radio-image and row
 * triples, to typed fields. Its inflate requires a container, inflates the layout straight into it
 * and binds that container, so getRoot returns the caller's ViewGroup typed only as View. bind
 * accepts any view, looks up each child in a fixed order, and throws naming the first ID absent.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * View-binding for {@code R.layout.view_voiceprint_learning_intent}, which is
 * inflated directly into its parent; the parent becomes the binding's root.
 */
public final class ViewVoiceprintLearningIntentBinding implements ViewBinding {
    /**
     * Kept as View with no cast, so any view passed to bind can serve as root.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView learningIntentCorrectOnlyLabel;

    @NonNull
    public final ImageView learningIntentCorrectOnlyRadio;

    @NonNull
    public final LinearLayout learningIntentCorrectOnlyRow;

    @NonNull
    public final TextView learningIntentEnrollLabel;

    @NonNull
    public final ImageView learningIntentEnrollRadio;

    @NonNull
    public final LinearLayout learningIntentEnrollRow;

    /**
     * Parameter names drop the learningIntent prefix but map onto the fields one to one, in the
     * same order.
     */
    private ViewVoiceprintLearningIntentBinding(@NonNull View rootView,
            @NonNull TextView correctOnlyLabel,
            @NonNull ImageView correctOnlyRadio,
            @NonNull LinearLayout correctOnlyRow,
            @NonNull TextView enrollLabel,
            @NonNull ImageView enrollRadio,
            @NonNull LinearLayout enrollRow) {
        this.rootView = rootView;
        this.learningIntentCorrectOnlyLabel = correctOnlyLabel;
        this.learningIntentCorrectOnlyRadio = correctOnlyRadio;
        this.learningIntentCorrectOnlyRow = correctOnlyRow;
        this.learningIntentEnrollLabel = enrollLabel;
        this.learningIntentEnrollRadio = enrollRadio;
        this.learningIntentEnrollRow = enrollRow;
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewVoiceprintLearningIntentBinding inflate(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup outer) {
        // @NonNull is not enforced at runtime, so a null container is rejected here before any
        // inflation, with "parent" as the message.
        if (outer == null) throw new NullPointerException("parent");
        // The two-argument inflate with a non-null root attaches the inflated views to outer and
        // returns outer, so the return value is not needed.
        inflater.inflate(R.layout.view_voiceprint_learning_intent, outer);
        // Binding outer means each lookup searches under the container, so the children are found
        // wherever the inflation placed them inside it.
        return bind(outer);
    }

    @NonNull
    public static ViewVoiceprintLearningIntentBinding bind(@NonNull View rootView) {
        // A missing child breaks out with its ID kept for the error message.
        int id;
        missingId:
        {
            id = R.id.learningIntentCorrectOnlyLabel;
            TextView correctOnlyLabel = ViewBindings.findChildViewById(rootView, id);
            if (correctOnlyLabel == null) break missingId;

            id = R.id.learningIntentCorrectOnlyRadio;
            ImageView correctOnlyRadio = ViewBindings.findChildViewById(rootView, id);
            if (correctOnlyRadio == null) break missingId;

            id = R.id.learningIntentCorrectOnlyRow;
            LinearLayout correctOnlyRow = ViewBindings.findChildViewById(rootView, id);
            if (correctOnlyRow == null) break missingId;

            id = R.id.learningIntentEnrollLabel;
            TextView enrollLabel = ViewBindings.findChildViewById(rootView, id);
            if (enrollLabel == null) break missingId;

            id = R.id.learningIntentEnrollRadio;
            ImageView enrollRadio = ViewBindings.findChildViewById(rootView, id);
            if (enrollRadio == null) break missingId;

            id = R.id.learningIntentEnrollRow;
            LinearLayout enrollRow = ViewBindings.findChildViewById(rootView, id);
            if (enrollRow == null) break missingId;

            return new ViewVoiceprintLearningIntentBinding(rootView,
                    correctOnlyLabel, correctOnlyRadio, correctOnlyRow,
                    enrollLabel, enrollRadio, enrollRow);
        }
        // If learningIntentEnrollRadio is the first child not found, id still holds its ID here,
        // and the message carries its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
