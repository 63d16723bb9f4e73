/*
 * Connects each view of the activity_subscription layout to a typed field, so callers reach views
 * without doing their own id lookups. A caller either inflates the layout through inflate, which
 * hands the new tree to bind, or passes an existing tree straight to bind. bind looks up every
 * required id in a fixed order and wraps the three included sub-layouts in their own binding
 * types. Only after every lookup succeeds does it build the holder through the private
 * constructor. If any id is absent, bind stops at the first one and throws, so a returned binding
 * never holds a null field.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.common.view.FigChipFlowLayout;

/**
 * Every field is final and set once, so a binding stays tied to the one view tree it was built
 * from. Inflating again gives a new, separate binding whose fields point at new views.
 */
public final class ActivitySubscriptionBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. The public field main refers to this same
   * object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final TextView btnManage;

  @NonNull
  public final TextView btnRestore;

  @NonNull
  public final TextView btnSubscribe;

  @NonNull
  public final TextView btnUpgradeConsult;

  @NonNull
  public final LinearLayout compareLink;

  @NonNull
  public final TextView currencyExplanation;

  @NonNull
  public final TextView currencyInfo;

  @NonNull
  public final LinearLayout currencyNotice;

  @NonNull
  public final LinearLayout currentPlanCard;

  @NonNull
  public final FigChipFlowLayout currentPlanLabels;

  /**
   * This is a nested binding rather than a view. The included usage layout's inner views are
   * reached through its own fields, and the included root through that binding.
   */
  @NonNull
  public final ItemSubscriptionUsageBinding currentTranscriptionMeter;

  @NonNull
  public final LinearLayout cycleAnnual;

  @NonNull
  public final LinearLayout cycleGroup;

  @NonNull
  public final TextView cycleMonthly;

  @NonNull
  public final LinearLayout deviceMembershipLink;

  @NonNull
  public final ImageView ivViewUsageChevron;

  /**
   * The same object as rootView. bind takes it by casting the root, not by looking up a child id.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout offersSection;

  @NonNull
  public final LinearLayout paidSubscriptionCard;

  @NonNull
  public final TextView paidSubscriptionSummary;

  /**
   * planCardMax and planCardPro share one binding type, but each wraps a different included copy
   * of the card layout. Their inner views are therefore distinct objects even though the ids
   * inside match.
   */
  @NonNull
  public final ViewSubscriptionPlanCardBinding planCardMax;

  @NonNull
  public final ViewSubscriptionPlanCardBinding planCardPro;

  @NonNull
  public final MaterialButton retrySubscriptionStatus;

  @NonNull
  public final LinearLayout subscriptionContent;

  @NonNull
  public final TextView subscriptionOffersHeading;

  @NonNull
  public final NestedScrollView subscriptionScroll;

  @NonNull
  public final TextView subscriptionStatusNotice;

  @NonNull
  public final LinearLayout subscriptionStatusNoticeContainer;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvCycleAnnualLabel;

  @NonNull
  public final TextView tvCycleAnnualSaving;

  @NonNull
  public final TextView tvDisclosure;

  @NonNull
  public final TextView tvOffersState;

  @NonNull
  public final TextView tvPriceReferenceNote;

  @NonNull
  public final TextView tvSubBillingCycle;

  @NonNull
  public final TextView tvSubPlanBadge;

  @NonNull
  public final TextView tvSubStatusDesc;

  @NonNull
  public final TextView tvViewUsage;

  @NonNull
  public final LinearLayout upgradeConsultCard;

  private ActivitySubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull LinearLayout bottomActions, @NonNull TextView btnManage, @NonNull TextView btnRestore,
      @NonNull TextView btnSubscribe, @NonNull TextView btnUpgradeConsult,
      @NonNull LinearLayout compareLink, @NonNull TextView currencyExplanation,
      @NonNull TextView currencyInfo, @NonNull LinearLayout currencyNotice,
      @NonNull LinearLayout currentPlanCard, @NonNull FigChipFlowLayout currentPlanLabels,
      @NonNull ItemSubscriptionUsageBinding currentTranscriptionMeter,
      @NonNull LinearLayout cycleAnnual, @NonNull LinearLayout cycleGroup,
      @NonNull TextView cycleMonthly, @NonNull LinearLayout deviceMembershipLink,
      @NonNull ImageView ivViewUsageChevron, @NonNull ConstraintLayout main,
      @NonNull LinearLayout offersSection, @NonNull LinearLayout paidSubscriptionCard,
      @NonNull TextView paidSubscriptionSummary, @NonNull ViewSubscriptionPlanCardBinding planCardMax,
      @NonNull ViewSubscriptionPlanCardBinding planCardPro,
      @NonNull MaterialButton retrySubscriptionStatus,
      @NonNull LinearLayout subscriptionContent, @NonNull TextView subscriptionOffersHeading,
      @NonNull NestedScrollView subscriptionScroll, @NonNull TextView subscriptionStatusNotice,
      @NonNull LinearLayout subscriptionStatusNoticeContainer, @NonNull TextView titleText,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvCycleAnnualLabel,
      @NonNull TextView tvCycleAnnualSaving, @NonNull TextView tvDisclosure,
      @NonNull TextView tvOffersState, @NonNull TextView tvPriceReferenceNote,
      @NonNull TextView tvSubBillingCycle, @NonNull TextView tvSubPlanBadge,
      @NonNull TextView tvSubStatusDesc, @NonNull TextView tvViewUsage,
      @NonNull LinearLayout upgradeConsultCard) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomActions = bottomActions;
    this.btnManage = btnManage;
    this.btnRestore = btnRestore;
    this.btnSubscribe = btnSubscribe;
    this.btnUpgradeConsult = btnUpgradeConsult;
    this.compareLink = compareLink;
    this.currencyExplanation = currencyExplanation;
    this.currencyInfo = currencyInfo;
    this.currencyNotice = currencyNotice;
    this.currentPlanCard = currentPlanCard;
    this.currentPlanLabels = currentPlanLabels;
    this.currentTranscriptionMeter = currentTranscriptionMeter;
    this.cycleAnnual = cycleAnnual;
    this.cycleGroup = cycleGroup;
    this.cycleMonthly = cycleMonthly;
    this.deviceMembershipLink = deviceMembershipLink;
    this.ivViewUsageChevron = ivViewUsageChevron;
    this.main = main;
    this.offersSection = offersSection;
    this.paidSubscriptionCard = paidSubscriptionCard;
    this.paidSubscriptionSummary = paidSubscriptionSummary;
    this.planCardMax = planCardMax;
    this.planCardPro = planCardPro;
    this.retrySubscriptionStatus = retrySubscriptionStatus;
    this.subscriptionContent = subscriptionContent;
    this.subscriptionOffersHeading = subscriptionOffersHeading;
    this.subscriptionScroll = subscriptionScroll;
    this.subscriptionStatusNotice = subscriptionStatusNotice;
    this.subscriptionStatusNoticeContainer = subscriptionStatusNoticeContainer;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvCycleAnnualLabel = tvCycleAnnualLabel;
    this.tvCycleAnnualSaving = tvCycleAnnualSaving;
    this.tvDisclosure = tvDisclosure;
    this.tvOffersState = tvOffersState;
    this.tvPriceReferenceNote = tvPriceReferenceNote;
    this.tvSubBillingCycle = tvSubBillingCycle;
    this.tvSubPlanBadge = tvSubPlanBadge;
    this.tvSubStatusDesc = tvSubStatusDesc;
    this.tvViewUsage = tvViewUsage;
    this.upgradeConsultCard = upgradeConsultCard;
  }

  /**
   * Returns the top ConstraintLayout of the layout, the same object as main. This is the view to
   * pass to setContentView or to add to a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attach. Without a parent, the root's layout
   * parameters from the XML are not turned into parent-specific LayoutParams.
   */
  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it is used directly for addView.
   * When it is false, parent may be null and only affects how the root's LayoutParams are built.
   */
  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when the caller asked to attach. The inflater then
    // returns the layout's own root rather than the parent, and bind needs that root as its
    // argument.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    // Attaching is done here by hand after inflation, so the returned binding's root is the new
    // layout and not the parent it was added to.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view makes bind throw, so a failed inflate surfaces as an exception from here,
    // not as a null return.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ConstraintLayout containing every required id. It is
   * not limited to trees made by inflate. A root of another type fails with ClassCastException at
   * the cast of main.
   */
  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives one shared exit for every failed lookup. Each break jumps past the
    // constructor call to the error path below, and id still holds the last value written.
    missingId: {
      // id is written before each lookup so that, on a break, it names the view that was not
      // found. For example, if bottom_actions were absent, id would equal R.id.bottom_actions when
      // control reaches the error path.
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

      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.btn_manage;
      TextView btnManage = ViewBindings.findChildViewById(rootView, id);
      if (btnManage == null) {
        break missingId;
      }

      id = R.id.btn_restore;
      TextView btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btn_subscribe;
      TextView btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      id = R.id.btn_upgrade_consult;
      TextView btnUpgradeConsult = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradeConsult == null) {
        break missingId;
      }

      id = R.id.compare_link;
      LinearLayout compareLink = ViewBindings.findChildViewById(rootView, id);
      if (compareLink == null) {
        break missingId;
      }

      id = R.id.currency_explanation;
      TextView currencyExplanation = ViewBindings.findChildViewById(rootView, id);
      if (currencyExplanation == null) {
        break missingId;
      }

      id = R.id.currency_info;
      TextView currencyInfo = ViewBindings.findChildViewById(rootView, id);
      if (currencyInfo == null) {
        break missingId;
      }

      id = R.id.currency_notice;
      LinearLayout currencyNotice = ViewBindings.findChildViewById(rootView, id);
      if (currencyNotice == null) {
        break missingId;
      }

      id = R.id.current_plan_card;
      LinearLayout currentPlanCard = ViewBindings.findChildViewById(rootView, id);
      if (currentPlanCard == null) {
        break missingId;
      }

      id = R.id.current_plan_labels;
      FigChipFlowLayout currentPlanLabels = ViewBindings.findChildViewById(rootView, id);
      if (currentPlanLabels == null) {
        break missingId;
      }

      id = R.id.current_transcription_meter;
      // An included layout is found as a plain View by the id set on the include tag. It is then
      // handed to the sub-binding's own bind, which works out its inner views.
      View currentTranscriptionMeter = ViewBindings.findChildViewById(rootView, id);
      if (currentTranscriptionMeter == null) {
        break missingId;
      }
      // Wrapping happens immediately after the null check. A missing include is therefore reported
      // under its own id before its inner views are ever examined.
      ItemSubscriptionUsageBinding binding_currentTranscriptionMeter = ItemSubscriptionUsageBinding.bind(currentTranscriptionMeter);

      id = R.id.cycle_annual;
      LinearLayout cycleAnnual = ViewBindings.findChildViewById(rootView, id);
      if (cycleAnnual == null) {
        break missingId;
      }

      id = R.id.cycle_group;
      LinearLayout cycleGroup = ViewBindings.findChildViewById(rootView, id);
      if (cycleGroup == null) {
        break missingId;
      }

      id = R.id.cycle_monthly;
      TextView cycleMonthly = ViewBindings.findChildViewById(rootView, id);
      if (cycleMonthly == null) {
        break missingId;
      }

      id = R.id.deviceMembershipLink;
      LinearLayout deviceMembershipLink = ViewBindings.findChildViewById(rootView, id);
      if (deviceMembershipLink == null) {
        break missingId;
      }

      id = R.id.iv_view_usage_chevron;
      ImageView ivViewUsageChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivViewUsageChevron == null) {
        break missingId;
      }

      // The root is cast, not searched for. Its id does not go through the child lookup, and a
      // null check is not needed because rootView is already required to be non-null.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.offers_section;
      LinearLayout offersSection = ViewBindings.findChildViewById(rootView, id);
      if (offersSection == null) {
        break missingId;
      }

      id = R.id.paid_subscription_card;
      LinearLayout paidSubscriptionCard = ViewBindings.findChildViewById(rootView, id);
      if (paidSubscriptionCard == null) {
        break missingId;
      }

      id = R.id.paidSubscriptionSummary;
      TextView paidSubscriptionSummary = ViewBindings.findChildViewById(rootView, id);
      if (paidSubscriptionSummary == null) {
        break missingId;
      }

      id = R.id.plan_card_max;
      View planCardMax = ViewBindings.findChildViewById(rootView, id);
      if (planCardMax == null) {
        break missingId;
      }
      // This follows the same pattern as the transcription meter. The found view is wrapped in a
      // card binding, and the wrapper is what gets stored.
      ViewSubscriptionPlanCardBinding binding_planCardMax = ViewSubscriptionPlanCardBinding.bind(planCardMax);

      id = R.id.plan_card_pro;
      View planCardPro = ViewBindings.findChildViewById(rootView, id);
      if (planCardPro == null) {
        break missingId;
      }
      // This is a second, independent wrap of the same binding type for the other plan card. It
      // does not share any state with binding_planCardMax.
      ViewSubscriptionPlanCardBinding binding_planCardPro = ViewSubscriptionPlanCardBinding.bind(planCardPro);

      id = R.id.retrySubscriptionStatus;
      MaterialButton retrySubscriptionStatus = ViewBindings.findChildViewById(rootView, id);
      if (retrySubscriptionStatus == null) {
        break missingId;
      }

      id = R.id.subscription_content;
      LinearLayout subscriptionContent = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionContent == null) {
        break missingId;
      }

      id = R.id.subscription_offers_heading;
      TextView subscriptionOffersHeading = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionOffersHeading == null) {
        break missingId;
      }

      id = R.id.subscription_scroll;
      NestedScrollView subscriptionScroll = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionScroll == null) {
        break missingId;
      }

      id = R.id.subscriptionStatusNotice;
      TextView subscriptionStatusNotice = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionStatusNotice == null) {
        break missingId;
      }

      id = R.id.subscriptionStatusNoticeContainer;
      LinearLayout subscriptionStatusNoticeContainer = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionStatusNoticeContainer == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_cycle_annual_label;
      TextView tvCycleAnnualLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCycleAnnualLabel == null) {
        break missingId;
      }

      id = R.id.tv_cycle_annual_saving;
      TextView tvCycleAnnualSaving = ViewBindings.findChildViewById(rootView, id);
      if (tvCycleAnnualSaving == null) {
        break missingId;
      }

      id = R.id.tv_disclosure;
      TextView tvDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclosure == null) {
        break missingId;
      }

      id = R.id.tv_offers_state;
      TextView tvOffersState = ViewBindings.findChildViewById(rootView, id);
      if (tvOffersState == null) {
        break missingId;
      }

      id = R.id.tv_price_reference_note;
      TextView tvPriceReferenceNote = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceReferenceNote == null) {
        break missingId;
      }

      id = R.id.tv_sub_billing_cycle;
      TextView tvSubBillingCycle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubBillingCycle == null) {
        break missingId;
      }

      id = R.id.tv_sub_plan_badge;
      TextView tvSubPlanBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSubPlanBadge == null) {
        break missingId;
      }

      id = R.id.tv_sub_status_desc;
      TextView tvSubStatusDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSubStatusDesc == null) {
        break missingId;
      }

      id = R.id.tv_view_usage;
      TextView tvViewUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvViewUsage == null) {
        break missingId;
      }

      id = R.id.upgrade_consult_card;
      LinearLayout upgradeConsultCard = ViewBindings.findChildViewById(rootView, id);
      if (upgradeConsultCard == null) {
        break missingId;
      }

      // Reached only if no break fired, so every argument is non-null here. The root is cast again
      // for the rootView parameter, and that cast refers to the same object already passed as
      // main.
      return new ActivitySubscriptionBinding((ConstraintLayout) rootView, backBtn, backdrop,
          bottomActions, btnManage, btnRestore, btnSubscribe, btnUpgradeConsult, compareLink,
          currencyExplanation, currencyInfo, currencyNotice, currentPlanCard, currentPlanLabels,
          binding_currentTranscriptionMeter, cycleAnnual, cycleGroup, cycleMonthly,
          deviceMembershipLink, ivViewUsageChevron, main, offersSection, paidSubscriptionCard,
          paidSubscriptionSummary, binding_planCardMax, binding_planCardPro, retrySubscriptionStatus,
          subscriptionContent, subscriptionOffersHeading, subscriptionScroll, subscriptionStatusNotice,
          subscriptionStatusNoticeContainer, titleText, toolbar, tvCycleAnnualLabel,
          tvCycleAnnualSaving, tvDisclosure, tvOffersState, tvPriceReferenceNote, tvSubBillingCycle,
          tvSubPlanBadge, tvSubStatusDesc, tvViewUsage, upgradeConsultCard);
    }
    // Converts the numeric id of the first missing view into its resource name. This makes the
    // message readable, for example naming the entry in the package's id table instead of showing
    // a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never need a null check on bind or inflate.
    // Only the first missing id in lookup order is reported, even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
