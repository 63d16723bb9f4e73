/*
 * Holds direct references to every view of the fragment_fig_memory layout, so callers reach them
 * through fields instead of repeated id lookups. The two inflate methods build the view tree and
 * pass its root to bind. Bind resolves each id under that root and wraps the two list skeleton
 * views in their own ViewFigListSkeletonBinding before calling the private constructor. Bind
 * either returns a fully populated instance or throws a NullPointerException naming the first
 * absent id, so every public field is non-null once an instance exists. The instance holds no
 * state beyond these final references.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.TouchInterceptFrameLayout;

/**
 * Fields are public and final, so callers read them directly and cannot replace them after bind
 * has filled them.
 */
public final class FragmentFigMemoryBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot; bind casts its argument
   * to TouchInterceptFrameLayout, so a root of any other class makes bind fail with
   * ClassCastException.
   */
  @NonNull
  private final TouchInterceptFrameLayout rootView;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final FrameLayout editButton;

  @NonNull
  public final LinearLayout factsEmptyContainer;

  @NonNull
  public final TextView factsEmptySubtitle;

  @NonNull
  public final TextView factsEmptyTitle;

  @NonNull
  public final LinearLayout factsList;

  /**
   * Holds a nested binding, not a raw view: bind finds the view at R.id.factsSkeleton and passes
   * it to ViewFigListSkeletonBinding.bind, so that layout's inner views are reached through this
   * object.
   */
  @NonNull
  public final ViewFigListSkeletonBinding factsSkeleton;

  @NonNull
  public final FrameLayout factsTab;

  @NonNull
  public final TextView factsTabText;

  @NonNull
  public final ImageView introAvatar;

  @NonNull
  public final FrameLayout introCard;

  @NonNull
  public final TextView introEditLabel;

  @NonNull
  public final TextView introEmptyPrompt;

  /**
   * Typed as plain View, like introEmptySkeleton2 and tabIndicator, so any view class at that id
   * is accepted; for the more specific fields, a view of a different class at their id makes bind
   * fail with ClassCastException.
   */
  @NonNull
  public final View introEmptySkeleton1;

  @NonNull
  public final View introEmptySkeleton2;

  @NonNull
  public final TextView introName;

  @NonNull
  public final LinearLayout introNameRow;

  @NonNull
  public final TextView introRole;

  @NonNull
  public final TextView introText;

  @NonNull
  public final ImageView introToggle;

  @NonNull
  public final LinearLayout peopleEmptyContainer;

  @NonNull
  public final TextView peopleEmptySubtitle;

  @NonNull
  public final TextView peopleEmptyTitle;

  @NonNull
  public final ImageView peopleInfoButton;

  @NonNull
  public final LinearLayout peopleList;

  @NonNull
  public final LinearLayout peopleMissingNotice;

  /**
   * Built the same way as factsSkeleton, but from the view at R.id.peopleSkeleton, giving a
   * second, independent nested binding of the same binding class.
   */
  @NonNull
  public final ViewFigListSkeletonBinding peopleSkeleton;

  @NonNull
  public final FrameLayout peopleTab;

  @NonNull
  public final TextView peopleTabText;

  @NonNull
  public final AppCompatButton removedPeopleEntry;

  @NonNull
  public final FrameLayout searchButton;

  @NonNull
  public final FrameLayout tabGroup;

  @NonNull
  public final View tabIndicator;

  @NonNull
  public final TextView titleText;

  /**
   * Takes the already resolved views in field order and checks nothing itself; it relies on bind
   * having rejected every null before the call.
   */
  private FragmentFigMemoryBinding(@NonNull TouchInterceptFrameLayout rootView,
      @NonNull NestedScrollView contentScroll, @NonNull FrameLayout editButton,
      @NonNull LinearLayout factsEmptyContainer, @NonNull TextView factsEmptySubtitle,
      @NonNull TextView factsEmptyTitle, @NonNull LinearLayout factsList,
      @NonNull ViewFigListSkeletonBinding factsSkeleton, @NonNull FrameLayout factsTab,
      @NonNull TextView factsTabText, @NonNull ImageView introAvatar,
      @NonNull FrameLayout introCard, @NonNull TextView introEditLabel,
      @NonNull TextView introEmptyPrompt, @NonNull View introEmptySkeleton1,
      @NonNull View introEmptySkeleton2, @NonNull TextView introName,
      @NonNull LinearLayout introNameRow, @NonNull TextView introRole, @NonNull TextView introText,
      @NonNull ImageView introToggle, @NonNull LinearLayout peopleEmptyContainer,
      @NonNull TextView peopleEmptySubtitle, @NonNull TextView peopleEmptyTitle,
      @NonNull ImageView peopleInfoButton, @NonNull LinearLayout peopleList,
      @NonNull LinearLayout peopleMissingNotice, @NonNull ViewFigListSkeletonBinding peopleSkeleton,
      @NonNull FrameLayout peopleTab, @NonNull TextView peopleTabText,
      @NonNull AppCompatButton removedPeopleEntry, @NonNull FrameLayout searchButton,
      @NonNull FrameLayout tabGroup, @NonNull View tabIndicator, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.contentScroll = contentScroll;
    this.editButton = editButton;
    this.factsEmptyContainer = factsEmptyContainer;
    this.factsEmptySubtitle = factsEmptySubtitle;
    this.factsEmptyTitle = factsEmptyTitle;
    this.factsList = factsList;
    this.factsSkeleton = factsSkeleton;
    this.factsTab = factsTab;
    this.factsTabText = factsTabText;
    this.introAvatar = introAvatar;
    this.introCard = introCard;
    this.introEditLabel = introEditLabel;
    this.introEmptyPrompt = introEmptyPrompt;
    this.introEmptySkeleton1 = introEmptySkeleton1;
    this.introEmptySkeleton2 = introEmptySkeleton2;
    this.introName = introName;
    this.introNameRow = introNameRow;
    this.introRole = introRole;
    this.introText = introText;
    this.introToggle = introToggle;
    this.peopleEmptyContainer = peopleEmptyContainer;
    this.peopleEmptySubtitle = peopleEmptySubtitle;
    this.peopleEmptyTitle = peopleEmptyTitle;
    this.peopleInfoButton = peopleInfoButton;
    this.peopleList = peopleList;
    this.peopleMissingNotice = peopleMissingNotice;
    this.peopleSkeleton = peopleSkeleton;
    this.peopleTab = peopleTab;
    this.peopleTabText = peopleTabText;
    this.removedPeopleEntry = removedPeopleEntry;
    this.searchButton = searchButton;
    this.tabGroup = tabGroup;
    this.tabIndicator = tabIndicator;
    this.titleText = titleText;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot to TouchInterceptFrameLayout, so callers get
   * that class without a cast.
   */
  @Override
  @NonNull
  public TouchInterceptFrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout_ attributes get no parent LayoutParams and the
   * root is not attached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentFigMemoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFigMemoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes attachToRoot false, so inflate returns the layout's own root rather than
    // parent, and parent only supplies layout params. With true, root would be the parent and bind
    // would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_fig_memory, parent, false);
    // Attaching is done by hand afterwards, so attachToParent true needs a non-null parent; with a
    // null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is bound whether or not it was attached, so the resulting fields are the same in
    // both cases.
    return bind(root);
  }

  @NonNull
  public static FragmentFigMemoryBinding bind(@NonNull View rootView) {
    // Looks up every required view in order; the first missing one leaves the block
    // with its id kept for the error message.
    int id;
    // The label and the String declared after the block share the name missingId without clashing,
    // because Java keeps labels in a separate namespace.
    missingId: {
      // Ids are checked in field order, which is alphabetical by name. For example, if both
      // introName and titleText were absent, the search stops at introName and only that id
      // appears in the message.
      id = R.id.contentScroll;
      // findChildViewById searches below rootView and returns null when no view has this id. Its
      // generic result is cast to the local's type, so a view of another class throws
      // ClassCastException here rather than giving null.
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.editButton;
      FrameLayout editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.factsEmptyContainer;
      LinearLayout factsEmptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (factsEmptyContainer == null) {
        break missingId;
      }

      id = R.id.factsEmptySubtitle;
      TextView factsEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (factsEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.factsEmptyTitle;
      TextView factsEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (factsEmptyTitle == null) {
        break missingId;
      }

      id = R.id.factsList;
      LinearLayout factsList = ViewBindings.findChildViewById(rootView, id);
      if (factsList == null) {
        break missingId;
      }

      id = R.id.factsSkeleton;
      // Looked up as a plain View and wrapped only after the null check, so
      // ViewFigListSkeletonBinding.bind never receives null.
      View factsSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (factsSkeleton == null) {
        break missingId;
      }
      // Wrapping happens at once, before later ids are looked up; any exception from the nested
      // bind propagates out unchanged instead of taking the missingId path.
      ViewFigListSkeletonBinding binding_factsSkeleton = ViewFigListSkeletonBinding.bind(factsSkeleton);

      id = R.id.factsTab;
      FrameLayout factsTab = ViewBindings.findChildViewById(rootView, id);
      if (factsTab == null) {
        break missingId;
      }

      id = R.id.factsTabText;
      TextView factsTabText = ViewBindings.findChildViewById(rootView, id);
      if (factsTabText == null) {
        break missingId;
      }

      id = R.id.introAvatar;
      ImageView introAvatar = ViewBindings.findChildViewById(rootView, id);
      if (introAvatar == null) {
        break missingId;
      }

      id = R.id.introCard;
      FrameLayout introCard = ViewBindings.findChildViewById(rootView, id);
      if (introCard == null) {
        break missingId;
      }

      id = R.id.introEditLabel;
      TextView introEditLabel = ViewBindings.findChildViewById(rootView, id);
      if (introEditLabel == null) {
        break missingId;
      }

      id = R.id.introEmptyPrompt;
      TextView introEmptyPrompt = ViewBindings.findChildViewById(rootView, id);
      if (introEmptyPrompt == null) {
        break missingId;
      }

      id = R.id.introEmptySkeleton1;
      View introEmptySkeleton1 = ViewBindings.findChildViewById(rootView, id);
      if (introEmptySkeleton1 == null) {
        break missingId;
      }

      id = R.id.introEmptySkeleton2;
      View introEmptySkeleton2 = ViewBindings.findChildViewById(rootView, id);
      if (introEmptySkeleton2 == null) {
        break missingId;
      }

      id = R.id.introName;
      TextView introName = ViewBindings.findChildViewById(rootView, id);
      if (introName == null) {
        break missingId;
      }

      id = R.id.introNameRow;
      LinearLayout introNameRow = ViewBindings.findChildViewById(rootView, id);
      if (introNameRow == null) {
        break missingId;
      }

      id = R.id.introRole;
      TextView introRole = ViewBindings.findChildViewById(rootView, id);
      if (introRole == null) {
        break missingId;
      }

      id = R.id.introText;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.introToggle;
      ImageView introToggle = ViewBindings.findChildViewById(rootView, id);
      if (introToggle == null) {
        break missingId;
      }

      id = R.id.peopleEmptyContainer;
      LinearLayout peopleEmptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (peopleEmptyContainer == null) {
        break missingId;
      }

      id = R.id.peopleEmptySubtitle;
      TextView peopleEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (peopleEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.peopleEmptyTitle;
      TextView peopleEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (peopleEmptyTitle == null) {
        break missingId;
      }

      id = R.id.peopleInfoButton;
      ImageView peopleInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (peopleInfoButton == null) {
        break missingId;
      }

      id = R.id.peopleList;
      LinearLayout peopleList = ViewBindings.findChildViewById(rootView, id);
      if (peopleList == null) {
        break missingId;
      }

      id = R.id.peopleMissingNotice;
      LinearLayout peopleMissingNotice = ViewBindings.findChildViewById(rootView, id);
      if (peopleMissingNotice == null) {
        break missingId;
      }

      id = R.id.peopleSkeleton;
      View peopleSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (peopleSkeleton == null) {
        break missingId;
      }
      // Same wrapping as factsSkeleton; the two nested bindings are separate objects over separate
      // views.
      ViewFigListSkeletonBinding binding_peopleSkeleton = ViewFigListSkeletonBinding.bind(peopleSkeleton);

      id = R.id.peopleTab;
      FrameLayout peopleTab = ViewBindings.findChildViewById(rootView, id);
      if (peopleTab == null) {
        break missingId;
      }

      id = R.id.peopleTabText;
      TextView peopleTabText = ViewBindings.findChildViewById(rootView, id);
      if (peopleTabText == null) {
        break missingId;
      }

      id = R.id.removedPeopleEntry;
      AppCompatButton removedPeopleEntry = ViewBindings.findChildViewById(rootView, id);
      if (removedPeopleEntry == null) {
        break missingId;
      }

      id = R.id.searchButton;
      FrameLayout searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.tabGroup;
      FrameLayout tabGroup = ViewBindings.findChildViewById(rootView, id);
      if (tabGroup == null) {
        break missingId;
      }

      id = R.id.tabIndicator;
      View tabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tabIndicator == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when every id was found; the cast relies on the layout's root being a
      // TouchInterceptFrameLayout, the type getRoot returns.
      return new FragmentFigMemoryBinding((TouchInterceptFrameLayout) rootView, contentScroll,
          editButton, factsEmptyContainer, factsEmptySubtitle, factsEmptyTitle, factsList,
          binding_factsSkeleton, factsTab, factsTabText, introAvatar, introCard, introEditLabel,
          introEmptyPrompt, introEmptySkeleton1, introEmptySkeleton2, introName, introNameRow,
          introRole, introText, introToggle, peopleEmptyContainer, peopleEmptySubtitle,
          peopleEmptyTitle, peopleInfoButton, peopleList, peopleMissingNotice, binding_peopleSkeleton,
          peopleTab, peopleTabText, removedPeopleEntry, searchButton, tabGroup, tabIndicator,
          titleText);
    }
    // Reached only through a break. getResourceName turns the id into a full name of the form
    // package:id/entryName, such as one ending in id/tabIndicator when that view is absent, and
    // throws Resources.NotFoundException for an id the resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always ends in this exception, so no partially filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
