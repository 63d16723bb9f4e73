/*
 * Binds the views of the activity_device_file_manager layout to typed, final fields, so callers
 * can reach them without repeated lookups. The inflate overloads inflate that layout and pass its
 * root to bind. bind looks up each required child by resource ID, stops at the first one it cannot
 * find, and otherwise passes every reference to the private constructor. The result holds the root
 * ConstraintLayout, one field per bound view, and one nested binding for deletionStatus. Instances
 * come only from bind, directly or through inflate, so every field is non-null once a binding
 * exists.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.device.Mr20RecordingNoticeView;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. Every view reference
 * is fixed when the binding is built and is never reassigned.
 */
public final class ActivityDeviceFileManagerBinding implements ViewBinding {
    /**
     * The root handed to bind. It is kept private and returned by getRoot, and it is the same
     * object stored in main.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Public fields are final and are set only by the constructor from bind's lookups. They keep
     * pointing at the views found at bind time, whatever later happens to the hierarchy.
     */
    @NonNull
    public final LinearLayout backBtn;

    @NonNull
    public final FigBackdropView backdrop;

    @NonNull
    public final Mr20RecordingNoticeView bondRecordingNotice;

    @NonNull
    public final ConstraintLayout bottomActions;

    @NonNull
    public final TextView chipAll;

    @NonNull
    public final TextView chipImported;

    @NonNull
    public final TextView chipPending;

    @NonNull
    public final LinearLayout chipRow;

    /**
     * Holds a nested binding rather than a View. It is built by
     * ViewDeviceDeletionStatusBinding.bind over the view found under the deletionStatus ID, so
     * that view's children are reached through this object.
     */
    @NonNull
    public final ViewDeviceDeletionStatusBinding deletionStatus;

    @NonNull
    public final ImageView deviceBatteryIcon;

    @NonNull
    public final TextView deviceBatteryText;

    @NonNull
    public final LinearLayout deviceCard;

    @NonNull
    public final TextView deviceCardName;

    @NonNull
    public final TextView deviceConnectionTag;

    @NonNull
    public final TextView deviceSpaceText;

    @NonNull
    public final ImageView deviceStatusDot;

    /**
     * Declared as a plain View, matching how bind looks it up, so only View methods are available
     * here without a cast.
     */
    @NonNull
    public final View deviceStorageFill;

    @NonNull
    public final FrameLayout deviceStorageTrack;

    @NonNull
    public final ImageView deviceThumb;

    @NonNull
    public final FrameLayout deviceThumbContainer;

    @NonNull
    public final TextView directoryRetry;

    @NonNull
    public final LinearLayout emptyContainer;

    @NonNull
    public final TextView emptyTitle;

    @NonNull
    public final LinearLayout errorContainer;

    @NonNull
    public final TextView errorRetryButton;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final TextView fileDeviceCurrentMode;

    @NonNull
    public final LinearLayout fileHeaderBattery;

    @NonNull
    public final LinearLayout fileHeaderConnection;

    @NonNull
    public final RecyclerView fileRecyclerView;

    @NonNull
    public final LinearLayout headerContainer;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final TextView importButton;

    @NonNull
    public final TextView importReadOnlyNotice;

    @NonNull
    public final TextView importSelectionHint;

    @NonNull
    public final LinearLayout loadingContainer;

    /**
     * The same instance as rootView, because bind casts the root instead of searching for it. main
     * and getRoot() are interchangeable.
     */
    @NonNull
    public final ConstraintLayout main;

    @NonNull
    public final LinearLayout offlineNotice;

    @NonNull
    public final TextView offlineNoticeText;

    @NonNull
    public final TextView offlineReconnect;

    @NonNull
    public final TextView pendingEtaText;

    @NonNull
    public final TextView quarantineAbandon;

    @NonNull
    public final LinearLayout quarantineNotice;

    @NonNull
    public final TextView quarantineRecover;

    @NonNull
    public final LinearLayout rightLayout;

    @NonNull
    public final TextView scanningTitle;

    @NonNull
    public final TextView selectAllToggle;

    @NonNull
    public final LinearLayout selectBar;

    @NonNull
    public final TextView selectedCountText;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ConstraintLayout toolbar;

    /**
     * Private, so bind is the only way to create an instance, and bind has already checked each
     * view argument for null before calling it.
     */
    private ActivityDeviceFileManagerBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
            @NonNull Mr20RecordingNoticeView bondRecordingNotice,
            @NonNull ConstraintLayout bottomActions, @NonNull TextView chipAll,
            @NonNull TextView chipImported, @NonNull TextView chipPending,
            @NonNull LinearLayout chipRow, @NonNull ViewDeviceDeletionStatusBinding deletionStatus,
            @NonNull ImageView deviceBatteryIcon, @NonNull TextView deviceBatteryText,
            @NonNull LinearLayout deviceCard, @NonNull TextView deviceCardName,
            @NonNull TextView deviceConnectionTag, @NonNull TextView deviceSpaceText,
            @NonNull ImageView deviceStatusDot, @NonNull View deviceStorageFill,
            @NonNull FrameLayout deviceStorageTrack, @NonNull ImageView deviceThumb,
            @NonNull FrameLayout deviceThumbContainer, @NonNull TextView directoryRetry,
            @NonNull LinearLayout emptyContainer, @NonNull TextView emptyTitle,
            @NonNull LinearLayout errorContainer, @NonNull TextView errorRetryButton,
            @NonNull TextView errorText, @NonNull TextView fileDeviceCurrentMode,
            @NonNull LinearLayout fileHeaderBattery, @NonNull LinearLayout fileHeaderConnection,
            @NonNull RecyclerView fileRecyclerView, @NonNull LinearLayout headerContainer,
            @NonNull TextView hintText, @NonNull TextView importButton,
            @NonNull TextView importReadOnlyNotice, @NonNull TextView importSelectionHint,
            @NonNull LinearLayout loadingContainer, @NonNull ConstraintLayout main,
            @NonNull LinearLayout offlineNotice, @NonNull TextView offlineNoticeText,
            @NonNull TextView offlineReconnect, @NonNull TextView pendingEtaText,
            @NonNull TextView quarantineAbandon, @NonNull LinearLayout quarantineNotice,
            @NonNull TextView quarantineRecover, @NonNull LinearLayout rightLayout,
            @NonNull TextView scanningTitle, @NonNull TextView selectAllToggle,
            @NonNull LinearLayout selectBar, @NonNull TextView selectedCountText,
            @NonNull TextView titleText, @NonNull ConstraintLayout toolbar) {
        // Plain reference assignments. Nothing is checked or copied here, so the binding shares
        // its views with the live hierarchy.
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.backdrop = backdrop;
        this.bondRecordingNotice = bondRecordingNotice;
        this.bottomActions = bottomActions;
        this.chipAll = chipAll;
        this.chipImported = chipImported;
        this.chipPending = chipPending;
        this.chipRow = chipRow;
        // Stores the nested binding, not the included view itself.
        this.deletionStatus = deletionStatus;
        this.deviceBatteryIcon = deviceBatteryIcon;
        this.deviceBatteryText = deviceBatteryText;
        this.deviceCard = deviceCard;
        this.deviceCardName = deviceCardName;
        this.deviceConnectionTag = deviceConnectionTag;
        this.deviceSpaceText = deviceSpaceText;
        this.deviceStatusDot = deviceStatusDot;
        this.deviceStorageFill = deviceStorageFill;
        this.deviceStorageTrack = deviceStorageTrack;
        this.deviceThumb = deviceThumb;
        this.deviceThumbContainer = deviceThumbContainer;
        this.directoryRetry = directoryRetry;
        this.emptyContainer = emptyContainer;
        this.emptyTitle = emptyTitle;
        this.errorContainer = errorContainer;
        this.errorRetryButton = errorRetryButton;
        this.errorText = errorText;
        this.fileDeviceCurrentMode = fileDeviceCurrentMode;
        this.fileHeaderBattery = fileHeaderBattery;
        this.fileHeaderConnection = fileHeaderConnection;
        this.fileRecyclerView = fileRecyclerView;
        this.headerContainer = headerContainer;
        this.hintText = hintText;
        this.importButton = importButton;
        this.importReadOnlyNotice = importReadOnlyNotice;
        this.importSelectionHint = importSelectionHint;
        this.loadingContainer = loadingContainer;
        // Receives the same object as rootView from bind's cast of the root.
        this.main = main;
        this.offlineNotice = offlineNotice;
        this.offlineNoticeText = offlineNoticeText;
        this.offlineReconnect = offlineReconnect;
        this.pendingEtaText = pendingEtaText;
        this.quarantineAbandon = quarantineAbandon;
        this.quarantineNotice = quarantineNotice;
        this.quarantineRecover = quarantineRecover;
        this.rightLayout = rightLayout;
        this.scanningTitle = scanningTitle;
        this.selectAllToggle = selectAllToggle;
        this.selectBar = selectBar;
        this.selectedCountText = selectedCountText;
        this.titleText = titleText;
        this.toolbar = toolbar;
    }

    /**
     * Narrows ViewBinding's View return type to ConstraintLayout, so callers get the layout type
     * without casting.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the view bind was given: either the root that inflate created or the view a
        // caller passed to bind directly.
        return rootView;
    }

    @NonNull
    public static ActivityDeviceFileManagerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach. The root's layout_ attributes get no parent
        // to turn them into layout params, and the caller must add the root to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent plays the role of LayoutInflater's attachToRoot, but this method always
     * returns the binding, never the parent.
     */
    @NonNull
    public static ActivityDeviceFileManagerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false. A non-null parent still supplies layout params
        // for the root, and the return value stays the layout root rather than the parent, which
        // is the view bind needs.
        View root = inflater.inflate(R.layout.activity_device_file_manager, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind throws if the layout lacks a required ID. When attachToParent was true, the root
        // has already been added to parent by that point.
        return bind(root);
    }

    @NonNull
    public static ActivityDeviceFileManagerBinding bind(@NonNull View rootView) {
        // Holds the ID of the view currently being looked up. Each step assigns it before its
        // lookup, so after a break it names exactly the view that was missing.
        int id;
        // Labeled block: any break skips the return and falls through to the error path at the
        // end. The method either returns a complete binding or throws, and never yields a partial
        // one. Views are checked in field order, so if several are missing, only the first in this
        // order is reported.
        missingId: {
            id = R.id.backBtn;
            // ViewBindings.findChildViewById searches the views below rootView, not rootView
            // itself, and returns null when none has the ID. A view with the ID but of an
            // incompatible type fails here with ClassCastException instead of returning null.
            LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.backdrop;
            FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
            if (backdrop == null) {
                break missingId;
            }

            id = R.id.bond_recording_notice;
            // Custom view types are resolved the same way. The layout must give this ID to a
            // Mr20RecordingNoticeView or a subclass of it.
            Mr20RecordingNoticeView bondRecordingNotice = ViewBindings.findChildViewById(rootView, id);
            if (bondRecordingNotice == null) {
                break missingId;
            }

            id = R.id.bottomActions;
            ConstraintLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
            if (bottomActions == null) {
                break missingId;
            }

            id = R.id.chipAll;
            TextView chipAll = ViewBindings.findChildViewById(rootView, id);
            if (chipAll == null) {
                break missingId;
            }

            id = R.id.chipImported;
            TextView chipImported = ViewBindings.findChildViewById(rootView, id);
            if (chipImported == null) {
                break missingId;
            }

            id = R.id.chipPending;
            TextView chipPending = ViewBindings.findChildViewById(rootView, id);
            if (chipPending == null) {
                break missingId;
            }

            id = R.id.chipRow;
            LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
            if (chipRow == null) {
                break missingId;
            }

            id = R.id.deletionStatus;
            // Looked up only as a plain View, because what gets stored is the nested binding built
            // from it.
            View deletionStatus = ViewBindings.findChildViewById(rootView, id);
            if (deletionStatus == null) {
                break missingId;
            }
            // The include is wrapped as soon as it is found, partway through the lookups. Whatever
            // that bind checks runs before the remaining IDs below are tried.
            ViewDeviceDeletionStatusBinding binding_deletionStatus = ViewDeviceDeletionStatusBinding.bind(deletionStatus);

            id = R.id.deviceBatteryIcon;
            ImageView deviceBatteryIcon = ViewBindings.findChildViewById(rootView, id);
            if (deviceBatteryIcon == null) {
                break missingId;
            }

            id = R.id.deviceBatteryText;
            TextView deviceBatteryText = ViewBindings.findChildViewById(rootView, id);
            if (deviceBatteryText == null) {
                break missingId;
            }

            id = R.id.deviceCard;
            LinearLayout deviceCard = ViewBindings.findChildViewById(rootView, id);
            if (deviceCard == null) {
                break missingId;
            }

            id = R.id.deviceCardName;
            TextView deviceCardName = ViewBindings.findChildViewById(rootView, id);
            if (deviceCardName == null) {
                break missingId;
            }

            id = R.id.deviceConnectionTag;
            TextView deviceConnectionTag = ViewBindings.findChildViewById(rootView, id);
            if (deviceConnectionTag == null) {
                break missingId;
            }

            id = R.id.deviceSpaceText;
            TextView deviceSpaceText = ViewBindings.findChildViewById(rootView, id);
            if (deviceSpaceText == null) {
                break missingId;
            }

            id = R.id.deviceStatusDot;
            ImageView deviceStatusDot = ViewBindings.findChildViewById(rootView, id);
            if (deviceStatusDot == null) {
                break missingId;
            }

            id = R.id.deviceStorageFill;
            // Only View is required here, so any view type carrying this ID satisfies the lookup.
            View deviceStorageFill = ViewBindings.findChildViewById(rootView, id);
            if (deviceStorageFill == null) {
                break missingId;
            }

            id = R.id.deviceStorageTrack;
            FrameLayout deviceStorageTrack = ViewBindings.findChildViewById(rootView, id);
            if (deviceStorageTrack == null) {
                break missingId;
            }

            id = R.id.deviceThumb;
            ImageView deviceThumb = ViewBindings.findChildViewById(rootView, id);
            if (deviceThumb == null) {
                break missingId;
            }

            id = R.id.deviceThumbContainer;
            FrameLayout deviceThumbContainer = ViewBindings.findChildViewById(rootView, id);
            if (deviceThumbContainer == null) {
                break missingId;
            }

            id = R.id.directoryRetry;
            TextView directoryRetry = ViewBindings.findChildViewById(rootView, id);
            if (directoryRetry == null) {
                break missingId;
            }

            id = R.id.emptyContainer;
            LinearLayout emptyContainer = ViewBindings.findChildViewById(rootView, id);
            if (emptyContainer == null) {
                break missingId;
            }

            id = R.id.emptyTitle;
            TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
            if (emptyTitle == null) {
                break missingId;
            }

            id = R.id.errorContainer;
            LinearLayout errorContainer = ViewBindings.findChildViewById(rootView, id);
            if (errorContainer == null) {
                break missingId;
            }

            id = R.id.errorRetryButton;
            TextView errorRetryButton = ViewBindings.findChildViewById(rootView, id);
            if (errorRetryButton == null) {
                break missingId;
            }

            id = R.id.errorText;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.fileDeviceCurrentMode;
            TextView fileDeviceCurrentMode = ViewBindings.findChildViewById(rootView, id);
            if (fileDeviceCurrentMode == null) {
                break missingId;
            }

            id = R.id.fileHeaderBattery;
            LinearLayout fileHeaderBattery = ViewBindings.findChildViewById(rootView, id);
            if (fileHeaderBattery == null) {
                break missingId;
            }

            id = R.id.fileHeaderConnection;
            LinearLayout fileHeaderConnection = ViewBindings.findChildViewById(rootView, id);
            if (fileHeaderConnection == null) {
                break missingId;
            }

            id = R.id.fileRecyclerView;
            // A RecyclerView subclass is accepted too. The field type only fixes the minimum type.
            RecyclerView fileRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (fileRecyclerView == null) {
                break missingId;
            }

            id = R.id.headerContainer;
            LinearLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
            if (headerContainer == null) {
                break missingId;
            }

            id = R.id.hintText;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            id = R.id.importButton;
            TextView importButton = ViewBindings.findChildViewById(rootView, id);
            if (importButton == null) {
                break missingId;
            }

            id = R.id.importReadOnlyNotice;
            TextView importReadOnlyNotice = ViewBindings.findChildViewById(rootView, id);
            if (importReadOnlyNotice == null) {
                break missingId;
            }

            id = R.id.importSelectionHint;
            TextView importSelectionHint = ViewBindings.findChildViewById(rootView, id);
            if (importSelectionHint == null) {
                break missingId;
            }

            id = R.id.loadingContainer;
            LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
            if (loadingContainer == null) {
                break missingId;
            }

            // No lookup for main: findChildViewById does not test rootView itself, so the root is
            // cast directly. This cast has no null check and no break. If rootView is not a
            // ConstraintLayout it throws ClassCastException, not the missing-ID error below.
            ConstraintLayout main = (ConstraintLayout) rootView;

            // Lookups resume after the root cast and keep the same pattern: set id, search, break
            // on null.
            id = R.id.offlineNotice;
            LinearLayout offlineNotice = ViewBindings.findChildViewById(rootView, id);
            if (offlineNotice == null) {
                break missingId;
            }

            id = R.id.offlineNoticeText;
            TextView offlineNoticeText = ViewBindings.findChildViewById(rootView, id);
            if (offlineNoticeText == null) {
                break missingId;
            }

            id = R.id.offlineReconnect;
            TextView offlineReconnect = ViewBindings.findChildViewById(rootView, id);
            if (offlineReconnect == null) {
                break missingId;
            }

            id = R.id.pendingEtaText;
            TextView pendingEtaText = ViewBindings.findChildViewById(rootView, id);
            if (pendingEtaText == null) {
                break missingId;
            }

            id = R.id.quarantineAbandon;
            TextView quarantineAbandon = ViewBindings.findChildViewById(rootView, id);
            if (quarantineAbandon == null) {
                break missingId;
            }

            id = R.id.quarantineNotice;
            LinearLayout quarantineNotice = ViewBindings.findChildViewById(rootView, id);
            if (quarantineNotice == null) {
                break missingId;
            }

            id = R.id.quarantineRecover;
            TextView quarantineRecover = ViewBindings.findChildViewById(rootView, id);
            if (quarantineRecover == null) {
                break missingId;
            }

            id = R.id.rightLayout;
            LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
            if (rightLayout == null) {
                break missingId;
            }

            id = R.id.scanningTitle;
            TextView scanningTitle = ViewBindings.findChildViewById(rootView, id);
            if (scanningTitle == null) {
                break missingId;
            }

            id = R.id.selectAllToggle;
            TextView selectAllToggle = ViewBindings.findChildViewById(rootView, id);
            if (selectAllToggle == null) {
                break missingId;
            }

            id = R.id.selectBar;
            LinearLayout selectBar = ViewBindings.findChildViewById(rootView, id);
            if (selectBar == null) {
                break missingId;
            }

            id = R.id.selectedCountText;
            TextView selectedCountText = ViewBindings.findChildViewById(rootView, id);
            if (selectedCountText == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The last required view. Passing this check is the only way control reaches the
            // constructor call.
            id = R.id.toolbar;
            ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The arguments must follow the constructor's parameter order exactly. Many share a
            // type, such as TextView or LinearLayout, so a swapped pair would still compile and
            // bind the wrong views. The root is cast here as well as for main, so both fields end
            // up holding the same object.
            return new ActivityDeviceFileManagerBinding((ConstraintLayout) rootView, backBtn,
                    backdrop, bondRecordingNotice, bottomActions, chipAll, chipImported,
                    chipPending, chipRow, binding_deletionStatus, deviceBatteryIcon,
                    deviceBatteryText, deviceCard, deviceCardName, deviceConnectionTag,
                    deviceSpaceText, deviceStatusDot, deviceStorageFill, deviceStorageTrack,
                    deviceThumb, deviceThumbContainer, directoryRetry, emptyContainer, emptyTitle,
                    errorContainer, errorRetryButton, errorText, fileDeviceCurrentMode,
                    fileHeaderBattery, fileHeaderConnection, fileRecyclerView, headerContainer,
                    hintText, importButton, importReadOnlyNotice, importSelectionHint,
                    loadingContainer, main, offlineNotice, offlineNoticeText, offlineReconnect,
                    pendingEtaText, quarantineAbandon, quarantineNotice, quarantineRecover,
                    rightLayout, scanningTitle, selectAllToggle, selectBar, selectedCountText,
                    titleText, toolbar);
        }
        // Reached only through a break. getResourceName turns the numeric ID into its
        // package:type/entry name, so the message names the missing view instead of a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Signals the missing view as a NullPointerException at bind time, rather than letting a
        // null field surface later during use.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
