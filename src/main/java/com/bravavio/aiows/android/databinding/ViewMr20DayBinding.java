/*
 * Holds typed references to the views of the view_mr20_day layout, so callers can reach each child
 * without their own findViewById calls. A caller gets an instance from inflate, which inflates the
 * layout and hands its root to bind, or from bind directly with a view inflated elsewhere. bind
 * looks up 37 required child views by id in a fixed order and stops at the first one that is
 * absent, throwing with that id's resource name. If every lookup succeeds, bind passes the root
 * and all found views to the private constructor. An instance holds nothing beyond these final
 * references.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.bravavio.aiows.android.R;

/**
 * Implements ViewBinding, so code that knows only that interface can still reach the root through
 * getRoot; every view reference is set at construction and never reassigned.
 */
public final class ViewMr20DayBinding implements ViewBinding {
  /**
   * The view passed to bind, narrowed to LinearLayout; the cast in bind throws ClassCastException
   * if the layout's root is some other type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and non-null once an instance exists, because bind builds the
   * object only after every lookup has returned a view; callers can dereference them without null
   * checks.
   */
  @NonNull
  public final LinearLayout allContent;

  @NonNull
  public final TextView allEmpty;

  @NonNull
  public final TextView allTab;

  @NonNull
  public final ImageView calendar;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView coverageNotice;

  @NonNull
  public final TextView date;

  @NonNull
  public final LinearLayout dateRow;

  @NonNull
  public final SwipeRefreshLayout dayRefresh;

  @NonNull
  public final TextView demoBanner;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView eventsLoadMore;

  @NonNull
  public final ImageView filterEntry;

  @NonNull
  public final Chip filterKeyEvents;

  @NonNull
  public final LinearLayout highlightCard;

  @NonNull
  public final LinearLayout highlights;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView otherCount;

  @NonNull
  public final LinearLayout others;

  @NonNull
  public final LinearLayout othersHeader;

  @NonNull
  public final TextView previous;

  @NonNull
  public final RecyclerView recordList;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView sourceFilterLabel;

  @NonNull
  public final TextView statesLoadMore;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView summaryBody;

  @NonNull
  public final LinearLayout summaryCard;

  @NonNull
  public final TextView summaryKind;

  @NonNull
  public final TextView summaryLanguageNotice;

  @NonNull
  public final TextView summaryProgress;

  @NonNull
  public final TextView summaryRetry;

  @NonNull
  public final TextView summarySources;

  @NonNull
  public final TextView summaryTitle;

  @NonNull
  public final TextView summaryToggle;

  @NonNull
  public final TextView timelineTitle;

  @NonNull
  public final TextView todayTab;

  /**
   * Private, so bind is the only way to build an instance. Many parameters share the type TextView
   * or LinearLayout, so the compiler would not catch two swapped arguments; this order must match
   * the argument list in bind one for one.
   */
  private ViewMr20DayBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout allContent,
      @NonNull TextView allEmpty, @NonNull TextView allTab, @NonNull ImageView calendar,
      @NonNull LinearLayout content, @NonNull TextView coverageNotice, @NonNull TextView date,
      @NonNull LinearLayout dateRow, @NonNull SwipeRefreshLayout dayRefresh,
      @NonNull TextView demoBanner, @NonNull TextView empty, @NonNull TextView eventsLoadMore,
      @NonNull ImageView filterEntry, @NonNull Chip filterKeyEvents,
      @NonNull LinearLayout highlightCard, @NonNull LinearLayout highlights, @NonNull TextView next,
      @NonNull TextView otherCount, @NonNull LinearLayout others, @NonNull LinearLayout othersHeader,
      @NonNull TextView previous, @NonNull RecyclerView recordList, @NonNull NestedScrollView scroll,
      @NonNull TextView sourceFilterLabel, @NonNull TextView statesLoadMore,
      @NonNull TextView status, @NonNull TextView summaryBody, @NonNull LinearLayout summaryCard,
      @NonNull TextView summaryKind, @NonNull TextView summaryLanguageNotice,
      @NonNull TextView summaryProgress, @NonNull TextView summaryRetry,
      @NonNull TextView summarySources, @NonNull TextView summaryTitle,
      @NonNull TextView summaryToggle, @NonNull TextView timelineTitle,
      @NonNull TextView todayTab) {
    this.rootView = rootView;
    this.allContent = allContent;
    this.allEmpty = allEmpty;
    this.allTab = allTab;
    this.calendar = calendar;
    this.content = content;
    this.coverageNotice = coverageNotice;
    this.date = date;
    this.dateRow = dateRow;
    this.dayRefresh = dayRefresh;
    this.demoBanner = demoBanner;
    this.empty = empty;
    this.eventsLoadMore = eventsLoadMore;
    this.filterEntry = filterEntry;
    this.filterKeyEvents = filterKeyEvents;
    this.highlightCard = highlightCard;
    this.highlights = highlights;
    this.next = next;
    this.otherCount = otherCount;
    this.others = others;
    this.othersHeader = othersHeader;
    this.previous = previous;
    this.recordList = recordList;
    this.scroll = scroll;
    this.sourceFilterLabel = sourceFilterLabel;
    this.statesLoadMore = statesLoadMore;
    this.status = status;
    this.summaryBody = summaryBody;
    this.summaryCard = summaryCard;
    this.summaryKind = summaryKind;
    this.summaryLanguageNotice = summaryLanguageNotice;
    this.summaryProgress = summaryProgress;
    this.summaryRetry = summaryRetry;
    this.summarySources = summarySources;
    this.summaryTitle = summaryTitle;
    this.summaryToggle = summaryToggle;
    this.timelineTitle = timelineTitle;
    this.todayTab = todayTab;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMr20DayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere; the caller adds it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent, the addView
   * call throws NullPointerException.
   */
  @NonNull
  public static ViewMr20DayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent from the root's layout attributes, while the returned view stays the layout root
    // rather than parent, which is what bind needs.
    View root = inflater.inflate(R.layout.view_mr20_day, parent, false);
    if (attachToParent) {
      // The root is appended as the last child of parent, and only after inflation, which is the
      // whole effect of attachToParent.
      parent.addView(root);
    }
    // Both inflate overloads end in bind, so a layout missing a required view fails the same way
    // whether it was inflated here or elsewhere.
    return bind(root);
  }

  /**
   * rootView must be the root of this layout, or an equivalent tree with a LinearLayout at the
   * top. Each id is searched for among rootView's descendants in the order written below, so when
   * several views are absent, only the first in that order is reported.
   */
  @NonNull
  public static ViewMr20DayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The block ends in a return, so control can leave it only through a break; the code after the
    // block therefore runs only on failure.
    missingId: {
      id = R.id.allContent;
      LinearLayout allContent = ViewBindings.findChildViewById(rootView, id);
      if (allContent == null) {
        break missingId;
      }

      id = R.id.allEmpty;
      TextView allEmpty = ViewBindings.findChildViewById(rootView, id);
      if (allEmpty == null) {
        break missingId;
      }

      id = R.id.allTab;
      TextView allTab = ViewBindings.findChildViewById(rootView, id);
      if (allTab == null) {
        break missingId;
      }

      id = R.id.calendar;
      ImageView calendar = ViewBindings.findChildViewById(rootView, id);
      if (calendar == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.coverageNotice;
      TextView coverageNotice = ViewBindings.findChildViewById(rootView, id);
      if (coverageNotice == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.dateRow;
      LinearLayout dateRow = ViewBindings.findChildViewById(rootView, id);
      if (dateRow == null) {
        break missingId;
      }

      id = R.id.dayRefresh;
      SwipeRefreshLayout dayRefresh = ViewBindings.findChildViewById(rootView, id);
      if (dayRefresh == null) {
        break missingId;
      }

      id = R.id.demoBanner;
      TextView demoBanner = ViewBindings.findChildViewById(rootView, id);
      if (demoBanner == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.eventsLoadMore;
      TextView eventsLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (eventsLoadMore == null) {
        break missingId;
      }

      id = R.id.filterEntry;
      ImageView filterEntry = ViewBindings.findChildViewById(rootView, id);
      if (filterEntry == null) {
        break missingId;
      }

      id = R.id.filterKeyEvents;
      // findChildViewById returns whatever view carries this id, and assigning it to a Chip
      // variable casts it, so a view of another class here throws ClassCastException before the
      // null check is reached.
      Chip filterKeyEvents = ViewBindings.findChildViewById(rootView, id);
      if (filterKeyEvents == null) {
        break missingId;
      }

      id = R.id.highlightCard;
      LinearLayout highlightCard = ViewBindings.findChildViewById(rootView, id);
      if (highlightCard == null) {
        break missingId;
      }

      id = R.id.highlights;
      LinearLayout highlights = ViewBindings.findChildViewById(rootView, id);
      if (highlights == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.otherCount;
      TextView otherCount = ViewBindings.findChildViewById(rootView, id);
      if (otherCount == null) {
        break missingId;
      }

      id = R.id.others;
      LinearLayout others = ViewBindings.findChildViewById(rootView, id);
      if (others == null) {
        break missingId;
      }

      id = R.id.othersHeader;
      LinearLayout othersHeader = ViewBindings.findChildViewById(rootView, id);
      if (othersHeader == null) {
        break missingId;
      }

      id = R.id.previous;
      TextView previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      id = R.id.recordList;
      RecyclerView recordList = ViewBindings.findChildViewById(rootView, id);
      if (recordList == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      // The resource id is spelled source_filter_label while the field is sourceFilterLabel;
      // searching the layout or other code for this view needs the underscore spelling.
      id = R.id.source_filter_label;
      TextView sourceFilterLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceFilterLabel == null) {
        break missingId;
      }

      id = R.id.statesLoadMore;
      TextView statesLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (statesLoadMore == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.summaryBody;
      TextView summaryBody = ViewBindings.findChildViewById(rootView, id);
      if (summaryBody == null) {
        break missingId;
      }

      id = R.id.summaryCard;
      LinearLayout summaryCard = ViewBindings.findChildViewById(rootView, id);
      if (summaryCard == null) {
        break missingId;
      }

      id = R.id.summaryKind;
      TextView summaryKind = ViewBindings.findChildViewById(rootView, id);
      if (summaryKind == null) {
        break missingId;
      }

      id = R.id.summaryLanguageNotice;
      TextView summaryLanguageNotice = ViewBindings.findChildViewById(rootView, id);
      if (summaryLanguageNotice == null) {
        break missingId;
      }

      id = R.id.summaryProgress;
      TextView summaryProgress = ViewBindings.findChildViewById(rootView, id);
      if (summaryProgress == null) {
        break missingId;
      }

      id = R.id.summaryRetry;
      TextView summaryRetry = ViewBindings.findChildViewById(rootView, id);
      if (summaryRetry == null) {
        break missingId;
      }

      id = R.id.summarySources;
      TextView summarySources = ViewBindings.findChildViewById(rootView, id);
      if (summarySources == null) {
        break missingId;
      }

      id = R.id.summaryTitle;
      TextView summaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (summaryTitle == null) {
        break missingId;
      }

      id = R.id.summaryToggle;
      TextView summaryToggle = ViewBindings.findChildViewById(rootView, id);
      if (summaryToggle == null) {
        break missingId;
      }

      id = R.id.timelineTitle;
      TextView timelineTitle = ViewBindings.findChildViewById(rootView, id);
      if (timelineTitle == null) {
        break missingId;
      }

      id = R.id.todayTab;
      TextView todayTab = ViewBindings.findChildViewById(rootView, id);
      if (todayTab == null) {
        break missingId;
      }

      // Reached only when all lookups found a view. The cast of rootView is not checked until this
      // point, so a root that is not a LinearLayout fails only after every child was found.
      return new ViewMr20DayBinding((LinearLayout) rootView, allContent, allEmpty, allTab, calendar,
          content, coverageNotice, date, dateRow, dayRefresh, demoBanner, empty, eventsLoadMore,
          filterEntry, filterKeyEvents, highlightCard, highlights, next, otherCount, others,
          othersHeader, previous, recordList, scroll, sourceFilterLabel, statesLoadMore, status,
          summaryBody, summaryCard, summaryKind, summaryLanguageNotice, summaryProgress, summaryRetry,
          summarySources, summaryTitle, summaryToggle, timelineTitle, todayTab);
    }
    // getResourceName gives the id's full name in the form package:type/entry. For example, if
    // allContent through coverageNotice are found but date is absent, the block breaks at the date
    // check with id equal to R.id.date, and the message ends in package:id/date even if dateRow is
    // missing too.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view raises this same exception type, so only the message tells which view was
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
