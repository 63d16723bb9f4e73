/*
 * Binds item_wifi_transfer_lab_metric, a LinearLayout root with two TextViews, metricCaption and
 * metricValue. inflate produces the view tree, and bind checks both ids before building the
 * binding. If an id is not found, bind throws a NullPointerException that names the first one
 * missing.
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

public final class ItemWifiTransferLabMetricBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView metricCaption;

    @NonNull
    public final TextView metricValue;

    /**
     * Only bind calls this, after both lookups have returned non-null views.
     */
    private ItemWifiTransferLabMetricBinding(@NonNull LinearLayout rootView,
            @NonNull TextView metricCaption, @NonNull TextView metricValue) {
        this.rootView = rootView;
        this.metricCaption = metricCaption;
        this.metricValue = metricValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWifiTransferLabMetricBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWifiTransferLabMetricBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate return the metric root itself. The separate addView
        // step runs only when attachToParent is true, and then it requires a non-null parent.
        View root = inflater.inflate(R.layout.item_wifi_transfer_lab_metric, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWifiTransferLabMetricBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // metric_caption is checked before metric_value, so if both are missing the message names
        // metric_caption.
        missingId: {
            id = R.id.metric_caption;
            TextView metricCaption = ViewBindings.findChildViewById(rootView, id);
            if (metricCaption == null) {
                break missingId;
            }

            id = R.id.metric_value;
            TextView metricValue = ViewBindings.findChildViewById(rootView, id);
            if (metricValue == null) {
                break missingId;
            }

            return new ItemWifiTransferLabMetricBinding((LinearLayout) rootView, metricCaption,
                    metricValue);
        }
        // The id still held from the failed lookup is named here, in the form package:id/entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
