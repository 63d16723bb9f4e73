/*
 * Binds the views of the activity_firmware_upgrade layout to typed fields so callers can reach the
 * toolbar, the two firmware rows, their buttons and their text views directly. inflate expands the
 * layout and delegates to bind. bind resolves every required child by ID in a fixed order and
 * takes the root itself as main. If any view is absent, it throws a NullPointerException naming
 * that view's resource ID. Otherwise the private constructor stores all the references, so each
 * field points into the one tree whose root getRoot returns.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityFirmwareUpgradeBinding implements ViewBinding {
    /**
     * Root of the inflated tree and the value getRoot returns; bind also assigns the same object
     * to main.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout backBtn;

    @NonNull
    public final FigBackdropView backdrop;

    @NonNull
    public final TextView btnFirmwareCheck;

    @NonNull
    public final TextView btnFirmwareDone;

    @NonNull
    public final TextView btnFirmwareMcuUpdate;

    @NonNull
    public final TextView btnFirmwareRecovery;

    @NonNull
    public final TextView btnFirmwareWifiUpdate;

    /**
     * Declared as a plain View, so any view type carrying this ID satisfies the lookup in bind.
     */
    @NonNull
    public final View dividerFirmwareWifi;

    @NonNull
    public final NestedScrollView firmwareScroll;

    /**
     * Always the root itself rather than a looked-up child, so it differs from toolbar even though
     * both are ConstraintLayouts.
     */
    @NonNull
    public final ConstraintLayout main;

    @NonNull
    public final LinearLayout rowFirmwareMcu;

    @NonNull
    public final LinearLayout rowFirmwareWifi;

    /**
     * A ConstraintLayout found by ID beneath the root; it is a different view from main and
     * rootView.
     */
    @NonNull
    public final ConstraintLayout toolbar;

    @NonNull
    public final TextView tvFirmwareFooterHint;

    @NonNull
    public final TextView tvFirmwareMcuAvailable;

    @NonNull
    public final TextView tvFirmwareMcuCurrent;

    @NonNull
    public final TextView tvFirmwareResult;

    @NonNull
    public final TextView tvFirmwareSummaryDesc;

    @NonNull
    public final TextView tvFirmwareSummaryTitle;

    @NonNull
    public final TextView tvFirmwareWifiAvailable;

    @NonNull
    public final TextView tvFirmwareWifiCurrent;

    /**
     * Private; instances come only from bind, after every reference has been checked for null, and
     * the constructor only assigns them.
     */
    private ActivityFirmwareUpgradeBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull LinearLayout backBtn,
            @NonNull FigBackdropView backdrop,
            @NonNull TextView btnFirmwareCheck,
            @NonNull TextView btnFirmwareDone,
            @NonNull TextView btnFirmwareMcuUpdate,
            @NonNull TextView btnFirmwareRecovery,
            @NonNull TextView btnFirmwareWifiUpdate,
            @NonNull View dividerFirmwareWifi,
            @NonNull NestedScrollView firmwareScroll,
            @NonNull ConstraintLayout main,
            @NonNull LinearLayout rowFirmwareMcu,
            @NonNull LinearLayout rowFirmwareWifi,
            @NonNull ConstraintLayout toolbar,
            @NonNull TextView tvFirmwareFooterHint,
            @NonNull TextView tvFirmwareMcuAvailable,
            @NonNull TextView tvFirmwareMcuCurrent,
            @NonNull TextView tvFirmwareResult,
            @NonNull TextView tvFirmwareSummaryDesc,
            @NonNull TextView tvFirmwareSummaryTitle,
            @NonNull TextView tvFirmwareWifiAvailable,
            @NonNull TextView tvFirmwareWifiCurrent) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.backdrop = backdrop;
        this.btnFirmwareCheck = btnFirmwareCheck;
        this.btnFirmwareDone = btnFirmwareDone;
        this.btnFirmwareMcuUpdate = btnFirmwareMcuUpdate;
        this.btnFirmwareRecovery = btnFirmwareRecovery;
        this.btnFirmwareWifiUpdate = btnFirmwareWifiUpdate;
        this.dividerFirmwareWifi = dividerFirmwareWifi;
        this.firmwareScroll = firmwareScroll;
        this.main = main;
        this.rowFirmwareMcu = rowFirmwareMcu;
        this.rowFirmwareWifi = rowFirmwareWifi;
        this.toolbar = toolbar;
        this.tvFirmwareFooterHint = tvFirmwareFooterHint;
        this.tvFirmwareMcuAvailable = tvFirmwareMcuAvailable;
        this.tvFirmwareMcuCurrent = tvFirmwareMcuCurrent;
        this.tvFirmwareResult = tvFirmwareResult;
        this.tvFirmwareSummaryDesc = tvFirmwareSummaryDesc;
        this.tvFirmwareSummaryTitle = tvFirmwareSummaryTitle;
        this.tvFirmwareWifiAvailable = tvFirmwareWifiAvailable;
        this.tvFirmwareWifiCurrent = tvFirmwareWifiCurrent;
    }

    /**
     * Returns the root with its concrete ConstraintLayout type instead of the View type declared
     * by ViewBinding.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent or attachment, so the root gets no layout params from any
     * container.
     */
    @NonNull
    public static ActivityFirmwareUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A true attachToParent needs a non-null parent; otherwise addView below throws a
     * NullPointerException.
     */
    @NonNull
    public static ActivityFirmwareUpgradeBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the returned view is the layout's own root, which bind
        // expects. The parent, if given, is still used to build that root's layout params, and
        // attaching happens explicitly afterwards.
        View root = inflater.inflate(R.layout.activity_firmware_upgrade, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after any attach; the lookups search only the new subtree, so the result
        // does not depend on what else the parent holds.
        return bind(root);
    }

    /**
     * Turns an inflated activity_firmware_upgrade tree into a binding, throwing instead of
     * returning one when a required view is absent.
     */
    @NonNull
    public static ActivityFirmwareUpgradeBinding bind(@NonNull View rootView) {
        int id;
        // Each step sets id before its lookup, so breaking out of this block leaves id naming
        // exactly the view that was not found.
        missingId: {
            // findChildViewById searches beneath rootView. The order of these lookups fixes which
            // ID is reported: with backBtn present and btn_firmware_done missing, the error names
            // btn_firmware_done even if later views are also missing.
            id = R.id.backBtn;
            LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.backdrop;
            FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
            if (backdrop == null) {
                break missingId;
            }

            // Resource IDs here use snake_case while the fields use camelCase, so the error
            // message shows names like btn_firmware_check rather than btnFirmwareCheck.
            id = R.id.btn_firmware_check;
            TextView btnFirmwareCheck = ViewBindings.findChildViewById(rootView, id);
            if (btnFirmwareCheck == null) {
                break missingId;
            }

            id = R.id.btn_firmware_done;
            TextView btnFirmwareDone = ViewBindings.findChildViewById(rootView, id);
            if (btnFirmwareDone == null) {
                break missingId;
            }

            id = R.id.btn_firmware_mcu_update;
            TextView btnFirmwareMcuUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnFirmwareMcuUpdate == null) {
                break missingId;
            }

            id = R.id.btn_firmware_recovery;
            TextView btnFirmwareRecovery = ViewBindings.findChildViewById(rootView, id);
            if (btnFirmwareRecovery == null) {
                break missingId;
            }

            id = R.id.btn_firmware_wifi_update;
            TextView btnFirmwareWifiUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnFirmwareWifiUpdate == null) {
                break missingId;
            }

            id = R.id.divider_firmware_wifi;
            View dividerFirmwareWifi = ViewBindings.findChildViewById(rootView, id);
            if (dividerFirmwareWifi == null) {
                break missingId;
            }

            id = R.id.firmware_scroll;
            NestedScrollView firmwareScroll = ViewBindings.findChildViewById(rootView, id);
            if (firmwareScroll == null) {
                break missingId;
            }

            // The cast sits between the firmware_scroll and row_firmware_mcu lookups. A root that
            // is not a ConstraintLayout therefore throws ClassCastException here, unless one of
            // the earlier views is already missing, which raises the NullPointerException first.
            ConstraintLayout main = (ConstraintLayout) rootView;

            id = R.id.row_firmware_mcu;
            LinearLayout rowFirmwareMcu = ViewBindings.findChildViewById(rootView, id);
            if (rowFirmwareMcu == null) {
                break missingId;
            }

            id = R.id.row_firmware_wifi;
            LinearLayout rowFirmwareWifi = ViewBindings.findChildViewById(rootView, id);
            if (rowFirmwareWifi == null) {
                break missingId;
            }

            id = R.id.toolbar;
            ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tv_firmware_footer_hint;
            TextView tvFirmwareFooterHint = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareFooterHint == null) {
                break missingId;
            }

            id = R.id.tv_firmware_mcu_available;
            TextView tvFirmwareMcuAvailable = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareMcuAvailable == null) {
                break missingId;
            }

            id = R.id.tv_firmware_mcu_current;
            TextView tvFirmwareMcuCurrent = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareMcuCurrent == null) {
                break missingId;
            }

            id = R.id.tv_firmware_result;
            TextView tvFirmwareResult = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareResult == null) {
                break missingId;
            }

            id = R.id.tv_firmware_summary_desc;
            TextView tvFirmwareSummaryDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareSummaryDesc == null) {
                break missingId;
            }

            id = R.id.tv_firmware_summary_title;
            TextView tvFirmwareSummaryTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareSummaryTitle == null) {
                break missingId;
            }

            id = R.id.tv_firmware_wifi_available;
            TextView tvFirmwareWifiAvailable = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareWifiAvailable == null) {
                break missingId;
            }

            id = R.id.tv_firmware_wifi_current;
            TextView tvFirmwareWifiCurrent = ViewBindings.findChildViewById(rootView, id);
            if (tvFirmwareWifiCurrent == null) {
                break missingId;
            }

            // Only reached when all nineteen lookups found a view; main and the first argument are
            // the same object.
            return new ActivityFirmwareUpgradeBinding((ConstraintLayout) rootView, backBtn, backdrop,
                    btnFirmwareCheck, btnFirmwareDone, btnFirmwareMcuUpdate, btnFirmwareRecovery,
                    btnFirmwareWifiUpdate, dividerFirmwareWifi, firmwareScroll, main, rowFirmwareMcu,
                    rowFirmwareWifi, toolbar, tvFirmwareFooterHint, tvFirmwareMcuAvailable,
                    tvFirmwareMcuCurrent, tvFirmwareResult, tvFirmwareSummaryDesc,
                    tvFirmwareSummaryTitle, tvFirmwareWifiAvailable, tvFirmwareWifiCurrent);
        }
        // getResourceName converts the integer ID into its full resource name, so the message
        // names the layout ID, for example ending in id/tv_firmware_result.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports just the first missing view in lookup order, not all of them.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
