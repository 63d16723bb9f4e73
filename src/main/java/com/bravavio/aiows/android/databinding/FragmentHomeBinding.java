/*
 * Binds the views of the fragment_home layout to typed fields, so callers reach each child without
 * repeated lookups. A caller either inflates the layout through one of the inflate methods or
 * passes an already inflated root to bind. Both paths end in bind, which resolves every required
 * child id in turn and then hands them all to the private constructor. Two fields hold nested
 * binding objects for included layouts rather than plain views. An instance holds nothing beyond
 * these final references, all found in the one view tree that getRoot returns.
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.device.Mr20RecordingNoticeView;
import com.bravavio.aiows.android.common.view.LoadingStateView;
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideView;
import com.bravavio.aiows.android.home.view.HomeTaskSummaryBar;

/**
 * Instances exist only through bind, so every public field refers to a view found in the same tree
 * as getRoot().
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot as the ViewBinding
   * interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bleDeviceStatusContainer;

  @NonNull
  public final Barrier bondRecordingHeaderBottom;

  @NonNull
  public final Mr20RecordingNoticeView bondRecordingNotice;

  @NonNull
  public final FrameLayout btnSearch;

  @NonNull
  public final LinearLayout homeAddDeviceCard;

  @NonNull
  public final TextView homeAddDeviceCta;

  @NonNull
  public final View homeFilterDot;

  @NonNull
  public final FrameLayout homeFilterEntry;

  @NonNull
  public final ImageView homeFilterIcon;

  /**
   * Binding of the included layout found at home_gift_entry, built from that view in bind rather
   * than holding the view itself, so its own children are reached through this object.
   */
  @NonNull
  public final WidgetNewCustomerGiftBinding homeGiftEntry;

  @NonNull
  public final TextView homeMultiCancel;

  @NonNull
  public final TextView homeMultiSelectAll;

  @NonNull
  public final ConstraintLayout homeMultiSelectBar;

  @NonNull
  public final TextView homeMultiTitle;

  @NonNull
  public final HomeRecordActionsGuideView homeRecordActionsGuide;

  @NonNull
  public final RecyclerView homeRecyclerView;

  @NonNull
  public final TextView homeSourceFilterLabel;

  @NonNull
  public final LinearLayout homeStickyGroupBar;

  @NonNull
  public final TextView homeStickyGroupCount;

  @NonNull
  public final TextView homeStickyGroupTitle;

  @NonNull
  public final HomeTaskSummaryBar homeTaskSummaryBar;

  @NonNull
  public final LoadingStateView loadingStateView;

  @NonNull
  public final LinearLayout longRecordingCompletion;

  @NonNull
  public final TextView longRecordingReviewBanner;

  /**
   * bind sets this to the root view itself, so it is the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout main;

  /**
   * Binding of the included view found at mr20_day_preview, created the same way as homeGiftEntry.
   */
  @NonNull
  public final ViewMr20DayBinding mr20DayPreview;

  @NonNull
  public final TextView pendingPhoneRecordingsBanner;

  @NonNull
  public final LinearLayout proMeetingBanner;

  @NonNull
  public final TextView proMeetingBannerText;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final FrameLayout settingbtn;

  /**
   * Private, so instances come only from bind, which calls it only after every lookup succeeded;
   * the argument order in bind must match this parameter order, since several parameters share a
   * type.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bleDeviceStatusContainer, @NonNull Barrier bondRecordingHeaderBottom,
      @NonNull Mr20RecordingNoticeView bondRecordingNotice, @NonNull FrameLayout btnSearch,
      @NonNull LinearLayout homeAddDeviceCard, @NonNull TextView homeAddDeviceCta,
      @NonNull View homeFilterDot, @NonNull FrameLayout homeFilterEntry,
      @NonNull ImageView homeFilterIcon, @NonNull WidgetNewCustomerGiftBinding homeGiftEntry,
      @NonNull TextView homeMultiCancel, @NonNull TextView homeMultiSelectAll,
      @NonNull ConstraintLayout homeMultiSelectBar, @NonNull TextView homeMultiTitle,
      @NonNull HomeRecordActionsGuideView homeRecordActionsGuide,
      @NonNull RecyclerView homeRecyclerView, @NonNull TextView homeSourceFilterLabel,
      @NonNull LinearLayout homeStickyGroupBar, @NonNull TextView homeStickyGroupCount,
      @NonNull TextView homeStickyGroupTitle, @NonNull HomeTaskSummaryBar homeTaskSummaryBar,
      @NonNull LoadingStateView loadingStateView, @NonNull LinearLayout longRecordingCompletion,
      @NonNull TextView longRecordingReviewBanner, @NonNull ConstraintLayout main,
      @NonNull ViewMr20DayBinding mr20DayPreview,
      @NonNull TextView pendingPhoneRecordingsBanner, @NonNull LinearLayout proMeetingBanner,
      @NonNull TextView proMeetingBannerText, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull FrameLayout settingbtn) {
    this.rootView = rootView;
    this.bleDeviceStatusContainer = bleDeviceStatusContainer;
    this.bondRecordingHeaderBottom = bondRecordingHeaderBottom;
    this.bondRecordingNotice = bondRecordingNotice;
    this.btnSearch = btnSearch;
    this.homeAddDeviceCard = homeAddDeviceCard;
    this.homeAddDeviceCta = homeAddDeviceCta;
    this.homeFilterDot = homeFilterDot;
    this.homeFilterEntry = homeFilterEntry;
    this.homeFilterIcon = homeFilterIcon;
    this.homeGiftEntry = homeGiftEntry;
    this.homeMultiCancel = homeMultiCancel;
    this.homeMultiSelectAll = homeMultiSelectAll;
    this.homeMultiSelectBar = homeMultiSelectBar;
    this.homeMultiTitle = homeMultiTitle;
    this.homeRecordActionsGuide = homeRecordActionsGuide;
    this.homeRecyclerView = homeRecyclerView;
    this.homeSourceFilterLabel = homeSourceFilterLabel;
    this.homeStickyGroupBar = homeStickyGroupBar;
    this.homeStickyGroupCount = homeStickyGroupCount;
    this.homeStickyGroupTitle = homeStickyGroupTitle;
    this.homeTaskSummaryBar = homeTaskSummaryBar;
    this.loadingStateView = loadingStateView;
    this.longRecordingCompletion = longRecordingCompletion;
    this.longRecordingReviewBanner = longRecordingReviewBanner;
    this.main = main;
    this.mr20DayPreview = mr20DayPreview;
    this.pendingPhoneRecordingsBanner = pendingPhoneRecordingsBanner;
    this.proMeetingBanner = proMeetingBanner;
    this.proMeetingBannerText = proMeetingBannerText;
    this.refreshLayout = refreshLayout;
    this.settingbtn = settingbtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the view bind was given, typed as ConstraintLayout because bind cast it before
    // construction.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form for a detached tree: no parent supplies layout parameters and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout's own root, which bind
    // needs; a non-null parent still lets the inflater compute layout parameters. When
    // attachToParent is true the root is added by hand below, and parent must then be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it names the view that was missing.
    int id;
    // Labeled block: every failed lookup breaks out to the throw after it, while full success
    // returns from inside, so the code after the block runs only for a missing view.
    missingId: {
      // Lookups run in alphabetical order of field names, which fixes the id reported when several
      // are missing: a layout lacking both btn_search and settingbtn reports btn_search.
      id = R.id.ble_device_status_container;
      // findChildViewById searches the views below rootView for the id and yields null when none
      // matches; the result is cast to the declared type through generic inference, so a view of
      // another type carrying this id fails with ClassCastException rather than null.
      LinearLayout bleDeviceStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceStatusContainer == null) {
        break missingId;
      }

      id = R.id.bond_recording_header_bottom;
      Barrier bondRecordingHeaderBottom = ViewBindings.findChildViewById(rootView, id);
      if (bondRecordingHeaderBottom == null) {
        break missingId;
      }

      id = R.id.bond_recording_notice;
      Mr20RecordingNoticeView bondRecordingNotice = ViewBindings.findChildViewById(rootView, id);
      if (bondRecordingNotice == null) {
        break missingId;
      }

      id = R.id.btn_search;
      FrameLayout btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.home_add_device_card;
      LinearLayout homeAddDeviceCard = ViewBindings.findChildViewById(rootView, id);
      if (homeAddDeviceCard == null) {
        break missingId;
      }

      id = R.id.home_add_device_cta;
      TextView homeAddDeviceCta = ViewBindings.findChildViewById(rootView, id);
      if (homeAddDeviceCta == null) {
        break missingId;
      }

      id = R.id.home_filter_dot;
      View homeFilterDot = ViewBindings.findChildViewById(rootView, id);
      if (homeFilterDot == null) {
        break missingId;
      }

      id = R.id.home_filter_entry;
      FrameLayout homeFilterEntry = ViewBindings.findChildViewById(rootView, id);
      if (homeFilterEntry == null) {
        break missingId;
      }

      id = R.id.home_filter_icon;
      ImageView homeFilterIcon = ViewBindings.findChildViewById(rootView, id);
      if (homeFilterIcon == null) {
        break missingId;
      }

      id = R.id.home_gift_entry;
      // The included layout is first found as a plain View, so this check only confirms the
      // include is present before it is wrapped in its own binding class.
      View homeGiftEntry = ViewBindings.findChildViewById(rootView, id);
      if (homeGiftEntry == null) {
        break missingId;
      }
      WidgetNewCustomerGiftBinding binding_homeGiftEntry = WidgetNewCustomerGiftBinding.bind(homeGiftEntry);

      id = R.id.home_multi_cancel;
      TextView homeMultiCancel = ViewBindings.findChildViewById(rootView, id);
      if (homeMultiCancel == null) {
        break missingId;
      }

      id = R.id.home_multi_select_all;
      TextView homeMultiSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (homeMultiSelectAll == null) {
        break missingId;
      }

      id = R.id.home_multi_select_bar;
      ConstraintLayout homeMultiSelectBar = ViewBindings.findChildViewById(rootView, id);
      if (homeMultiSelectBar == null) {
        break missingId;
      }

      id = R.id.home_multi_title;
      TextView homeMultiTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeMultiTitle == null) {
        break missingId;
      }

      id = R.id.home_record_actions_guide;
      HomeRecordActionsGuideView homeRecordActionsGuide = ViewBindings.findChildViewById(rootView, id);
      if (homeRecordActionsGuide == null) {
        break missingId;
      }

      id = R.id.home_recycler_view;
      RecyclerView homeRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (homeRecyclerView == null) {
        break missingId;
      }

      id = R.id.home_source_filter_label;
      TextView homeSourceFilterLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeSourceFilterLabel == null) {
        break missingId;
      }

      id = R.id.home_sticky_group_bar;
      LinearLayout homeStickyGroupBar = ViewBindings.findChildViewById(rootView, id);
      if (homeStickyGroupBar == null) {
        break missingId;
      }

      id = R.id.home_sticky_group_count;
      TextView homeStickyGroupCount = ViewBindings.findChildViewById(rootView, id);
      if (homeStickyGroupCount == null) {
        break missingId;
      }

      id = R.id.home_sticky_group_title;
      TextView homeStickyGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeStickyGroupTitle == null) {
        break missingId;
      }

      id = R.id.home_task_summary_bar;
      HomeTaskSummaryBar homeTaskSummaryBar = ViewBindings.findChildViewById(rootView, id);
      if (homeTaskSummaryBar == null) {
        break missingId;
      }

      id = R.id.loadingStateView;
      LoadingStateView loadingStateView = ViewBindings.findChildViewById(rootView, id);
      if (loadingStateView == null) {
        break missingId;
      }

      id = R.id.longRecordingCompletion;
      LinearLayout longRecordingCompletion = ViewBindings.findChildViewById(rootView, id);
      if (longRecordingCompletion == null) {
        break missingId;
      }

      id = R.id.long_recording_review_banner;
      TextView longRecordingReviewBanner = ViewBindings.findChildViewById(rootView, id);
      if (longRecordingReviewBanner == null) {
        break missingId;
      }

      // The root is used for this field directly rather than looked up, since it is the view bind
      // was given; a root of another type throws ClassCastException here once the lookups before
      // it have passed.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.mr20_day_preview;
      View mr20DayPreview = ViewBindings.findChildViewById(rootView, id);
      if (mr20DayPreview == null) {
        break missingId;
      }
      // Wraps the included view in its binding type, as the mr20DayPreview field requires.
      ViewMr20DayBinding binding_mr20DayPreview = ViewMr20DayBinding.bind(mr20DayPreview);

      id = R.id.pending_phone_recordings_banner;
      TextView pendingPhoneRecordingsBanner = ViewBindings.findChildViewById(rootView, id);
      if (pendingPhoneRecordingsBanner == null) {
        break missingId;
      }

      id = R.id.pro_meeting_banner;
      LinearLayout proMeetingBanner = ViewBindings.findChildViewById(rootView, id);
      if (proMeetingBanner == null) {
        break missingId;
      }

      id = R.id.pro_meeting_banner_text;
      TextView proMeetingBannerText = ViewBindings.findChildViewById(rootView, id);
      if (proMeetingBannerText == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.settingbtn;
      FrameLayout settingbtn = ViewBindings.findChildViewById(rootView, id);
      if (settingbtn == null) {
        break missingId;
      }

      // Reached only when every lookup passed; the root is cast again for the rootView parameter,
      // giving the same object as main.
      return new FragmentHomeBinding((ConstraintLayout) rootView, bleDeviceStatusContainer,
          bondRecordingHeaderBottom, bondRecordingNotice, btnSearch, homeAddDeviceCard,
          homeAddDeviceCta, homeFilterDot, homeFilterEntry, homeFilterIcon, binding_homeGiftEntry,
          homeMultiCancel, homeMultiSelectAll, homeMultiSelectBar, homeMultiTitle,
          homeRecordActionsGuide, homeRecyclerView, homeSourceFilterLabel, homeStickyGroupBar,
          homeStickyGroupCount, homeStickyGroupTitle, homeTaskSummaryBar, loadingStateView,
          longRecordingCompletion, longRecordingReviewBanner, main, binding_mr20DayPreview,
          pendingPhoneRecordingsBanner, proMeetingBanner, proMeetingBannerText, refreshLayout,
          settingbtn);
    }
    // getResourceName turns the id into its full resource name, so a missing home_filter_dot
    // yields text ending in :id/home_filter_dot; it throws Resources.NotFoundException if the id
    // is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a layout lacking any required view stops binding at once
    // instead of leaving a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
