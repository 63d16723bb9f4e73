/*
 * Wraps one inflated screen layout in a single object that holds a typed reference to every child
 * view the screen needs. The two `inflate` overloads build the view tree from
 * `R.layout.fragment_fig_note` and pass its root to `bind`. `bind` finds each required child by id
 * and wraps the two skeleton subtrees in `ViewFigListSkeletonBinding` objects. It then calls the
 * private constructor, which only stores the results. Code that uses the binding reads the public
 * final fields directly, and `getRoot` hands back the root to attach or return as the fragment's
 * view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

/**
 * Every instance comes from `bind`, which checks each child before construction, so no field of a
 * built binding is ever null and none can be reassigned afterwards.
 */
public final class FragmentFigNoteBinding implements ViewBinding {
  /**
   * Holds the tree's root; `bind` casts whatever view it is given to `ConstraintLayout`, so the
   * layout's top element must be that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout canvasContent;

  @NonNull
  public final FrameLayout canvasTab;

  @NonNull
  public final TextView canvasTabText;

  @NonNull
  public final ImageView completedChevron;

  @NonNull
  public final TextView completedCount;

  @NonNull
  public final LinearLayout completedHeader;

  @NonNull
  public final LinearLayout completedList;

  @NonNull
  public final ImageView inProgressChevron;

  @NonNull
  public final TextView inProgressCount;

  @NonNull
  public final LinearLayout inProgressHeader;

  @NonNull
  public final LinearLayout noteContent;

  @NonNull
  public final LinearLayout noteConversationList;

  @NonNull
  public final LinearLayout noteEmpty;

  @NonNull
  public final FrameLayout noteFab;

  @NonNull
  public final ImageView noteFilterButton;

  @NonNull
  public final FrameLayout noteNoteTab;

  @NonNull
  public final TextView noteNoteTabText;

  @NonNull
  public final NestedScrollView noteScroll;

  @NonNull
  public final AppCompatButton noteSelectionAll;

  @NonNull
  public final AppCompatImageButton noteSelectionCancel;

  @NonNull
  public final LinearLayout noteSelectionHeader;

  @NonNull
  public final ProgressBar noteSelectionProgress;

  @NonNull
  public final TextView noteSelectionTitle;

  /**
   * Holds a nested binding rather than a raw view: `bind` finds the view with this id and wraps it
   * with `ViewFigListSkeletonBinding.bind`.
   */
  @NonNull
  public final ViewFigListSkeletonBinding noteSkeleton;

  @NonNull
  public final FrameLayout noteTabGroup;

  /**
   * Typed as plain `View` because `bind` looks it up as a `View`, so any widget class can carry
   * this id.
   */
  @NonNull
  public final View noteTabIndicator;

  @NonNull
  public final LinearLayout noteTaskSections;

  @NonNull
  public final LinearLayout noteTitleRow;

  @NonNull
  public final MaterialButton notesEmptyHelp;

  @NonNull
  public final AppCompatImageButton notesHelp;

  @NonNull
  public final LinearLayout todoContent;

  @NonNull
  public final LinearLayout todoEmpty;

  @NonNull
  public final ViewFigListSkeletonBinding todoSkeleton;

  @NonNull
  public final FrameLayout todoTab;

  @NonNull
  public final TextView todoTabText;

  /**
   * Private so the only way to get an instance is through `bind`, after every lookup has
   * succeeded; parameter order must match the single call at the end of `bind`.
   */
  private FragmentFigNoteBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout canvasContent, @NonNull FrameLayout canvasTab,
      @NonNull TextView canvasTabText, @NonNull ImageView completedChevron,
      @NonNull TextView completedCount, @NonNull LinearLayout completedHeader,
      @NonNull LinearLayout completedList, @NonNull ImageView inProgressChevron,
      @NonNull TextView inProgressCount, @NonNull LinearLayout inProgressHeader,
      @NonNull LinearLayout noteContent, @NonNull LinearLayout noteConversationList,
      @NonNull LinearLayout noteEmpty, @NonNull FrameLayout noteFab,
      @NonNull ImageView noteFilterButton, @NonNull FrameLayout noteNoteTab,
      @NonNull TextView noteNoteTabText, @NonNull NestedScrollView noteScroll,
      @NonNull AppCompatButton noteSelectionAll,
      @NonNull AppCompatImageButton noteSelectionCancel,
      @NonNull LinearLayout noteSelectionHeader, @NonNull ProgressBar noteSelectionProgress,
      @NonNull TextView noteSelectionTitle, @NonNull ViewFigListSkeletonBinding noteSkeleton,
      @NonNull FrameLayout noteTabGroup, @NonNull View noteTabIndicator,
      @NonNull LinearLayout noteTaskSections, @NonNull LinearLayout noteTitleRow,
      @NonNull MaterialButton notesEmptyHelp, @NonNull AppCompatImageButton notesHelp,
      @NonNull LinearLayout todoContent, @NonNull LinearLayout todoEmpty,
      @NonNull ViewFigListSkeletonBinding todoSkeleton, @NonNull FrameLayout todoTab,
      @NonNull TextView todoTabText) {
    // Pure assignment with no lookups or checks; all validation has already happened in `bind`.
    this.rootView = rootView;
    this.canvasContent = canvasContent;
    this.canvasTab = canvasTab;
    this.canvasTabText = canvasTabText;
    this.completedChevron = completedChevron;
    this.completedCount = completedCount;
    this.completedHeader = completedHeader;
    this.completedList = completedList;
    this.inProgressChevron = inProgressChevron;
    this.inProgressCount = inProgressCount;
    this.inProgressHeader = inProgressHeader;
    this.noteContent = noteContent;
    this.noteConversationList = noteConversationList;
    this.noteEmpty = noteEmpty;
    this.noteFab = noteFab;
    this.noteFilterButton = noteFilterButton;
    this.noteNoteTab = noteNoteTab;
    this.noteNoteTabText = noteNoteTabText;
    this.noteScroll = noteScroll;
    this.noteSelectionAll = noteSelectionAll;
    this.noteSelectionCancel = noteSelectionCancel;
    this.noteSelectionHeader = noteSelectionHeader;
    this.noteSelectionProgress = noteSelectionProgress;
    this.noteSelectionTitle = noteSelectionTitle;
    this.noteSkeleton = noteSkeleton;
    this.noteTabGroup = noteTabGroup;
    this.noteTabIndicator = noteTabIndicator;
    this.noteTaskSections = noteTaskSections;
    this.noteTitleRow = noteTitleRow;
    this.notesEmptyHelp = notesEmptyHelp;
    this.notesHelp = notesHelp;
    this.todoContent = todoContent;
    this.todoEmpty = todoEmpty;
    this.todoSkeleton = todoSkeleton;
    this.todoTab = todoTab;
    this.todoTabText = todoTabText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFigNoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and `false`, so the tree is built standalone and its root gets no
    // layout params generated from a parent; use the three-argument form when a container is
    // known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFigNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller asks to attach. With `true`,
    // `LayoutInflater` would return the parent instead of the layout's own root, and `bind` needs
    // the layout root.
    View root = inflater.inflate(R.layout.fragment_fig_note, parent, false);
    // A `true` flag requires a non-null `parent`, since the next line calls `addView` on it.
    if (attachToParent) {
      // Attaches by hand after inflation, so the parent still supplies layout params during
      // inflation while `root` stays the layout's top view.
      parent.addView(root);
    }
    // Any missing child surfaces here as the exception thrown by `bind`, after a tree that was
    // attached has already been added to `parent`.
    return bind(root);
  }

  /**
   * Walks every required id in a fixed order and returns a fully populated binding. It throws on
   * the first id not found, so a layout lacking one required view, for example `noteFab`, fails
   * here rather than later when the field is used.
   */
  @NonNull
  public static FragmentFigNoteBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view, whose id is then reported.
    int id;
    // Labeled block: every `break missingId` jumps past the constructor call to the error path
    // below, with `id` still holding the id that just failed.
    missingId: {
      // `id` is set before each lookup, never after, so that on a break it names the view that was
      // not found rather than the previous one.
      id = R.id.canvasContent;
      // `findChildViewById` searches the descendants of `rootView` and returns a generic type. If
      // a view with this id exists but is of another class, the implicit cast on assignment throws
      // `ClassCastException` instead of taking the missing-id path.
      LinearLayout canvasContent = ViewBindings.findChildViewById(rootView, id);
      if (canvasContent == null) {
        break missingId;
      }

      id = R.id.canvasTab;
      FrameLayout canvasTab = ViewBindings.findChildViewById(rootView, id);
      if (canvasTab == null) {
        break missingId;
      }

      id = R.id.canvasTabText;
      TextView canvasTabText = ViewBindings.findChildViewById(rootView, id);
      if (canvasTabText == null) {
        break missingId;
      }

      id = R.id.completedChevron;
      ImageView completedChevron = ViewBindings.findChildViewById(rootView, id);
      if (completedChevron == null) {
        break missingId;
      }

      id = R.id.completedCount;
      TextView completedCount = ViewBindings.findChildViewById(rootView, id);
      if (completedCount == null) {
        break missingId;
      }

      id = R.id.completedHeader;
      LinearLayout completedHeader = ViewBindings.findChildViewById(rootView, id);
      if (completedHeader == null) {
        break missingId;
      }

      id = R.id.completedList;
      LinearLayout completedList = ViewBindings.findChildViewById(rootView, id);
      if (completedList == null) {
        break missingId;
      }

      id = R.id.inProgressChevron;
      ImageView inProgressChevron = ViewBindings.findChildViewById(rootView, id);
      if (inProgressChevron == null) {
        break missingId;
      }

      id = R.id.inProgressCount;
      TextView inProgressCount = ViewBindings.findChildViewById(rootView, id);
      if (inProgressCount == null) {
        break missingId;
      }

      id = R.id.inProgressHeader;
      LinearLayout inProgressHeader = ViewBindings.findChildViewById(rootView, id);
      if (inProgressHeader == null) {
        break missingId;
      }

      id = R.id.noteContent;
      LinearLayout noteContent = ViewBindings.findChildViewById(rootView, id);
      if (noteContent == null) {
        break missingId;
      }

      id = R.id.noteConversationList;
      LinearLayout noteConversationList = ViewBindings.findChildViewById(rootView, id);
      if (noteConversationList == null) {
        break missingId;
      }

      id = R.id.noteEmpty;
      LinearLayout noteEmpty = ViewBindings.findChildViewById(rootView, id);
      if (noteEmpty == null) {
        break missingId;
      }

      id = R.id.noteFab;
      FrameLayout noteFab = ViewBindings.findChildViewById(rootView, id);
      if (noteFab == null) {
        break missingId;
      }

      id = R.id.noteFilterButton;
      ImageView noteFilterButton = ViewBindings.findChildViewById(rootView, id);
      if (noteFilterButton == null) {
        break missingId;
      }

      id = R.id.noteNoteTab;
      FrameLayout noteNoteTab = ViewBindings.findChildViewById(rootView, id);
      if (noteNoteTab == null) {
        break missingId;
      }

      id = R.id.noteNoteTabText;
      TextView noteNoteTabText = ViewBindings.findChildViewById(rootView, id);
      if (noteNoteTabText == null) {
        break missingId;
      }

      id = R.id.noteScroll;
      NestedScrollView noteScroll = ViewBindings.findChildViewById(rootView, id);
      if (noteScroll == null) {
        break missingId;
      }

      id = R.id.noteSelectionAll;
      AppCompatButton noteSelectionAll = ViewBindings.findChildViewById(rootView, id);
      if (noteSelectionAll == null) {
        break missingId;
      }

      id = R.id.noteSelectionCancel;
      AppCompatImageButton noteSelectionCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteSelectionCancel == null) {
        break missingId;
      }

      id = R.id.noteSelectionHeader;
      LinearLayout noteSelectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (noteSelectionHeader == null) {
        break missingId;
      }

      id = R.id.noteSelectionProgress;
      ProgressBar noteSelectionProgress = ViewBindings.findChildViewById(rootView, id);
      if (noteSelectionProgress == null) {
        break missingId;
      }

      id = R.id.noteSelectionTitle;
      TextView noteSelectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteSelectionTitle == null) {
        break missingId;
      }

      id = R.id.noteSkeleton;
      // Looked up as a plain `View` because it is only handed to the nested binding, not stored
      // directly.
      View noteSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (noteSkeleton == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested `bind` always receives an existing
      // view; this wrapper, not the raw view, is what the constructor gets.
      ViewFigListSkeletonBinding binding_noteSkeleton = ViewFigListSkeletonBinding.bind(noteSkeleton);

      id = R.id.noteTabGroup;
      FrameLayout noteTabGroup = ViewBindings.findChildViewById(rootView, id);
      if (noteTabGroup == null) {
        break missingId;
      }

      id = R.id.noteTabIndicator;
      View noteTabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (noteTabIndicator == null) {
        break missingId;
      }

      id = R.id.noteTaskSections;
      LinearLayout noteTaskSections = ViewBindings.findChildViewById(rootView, id);
      if (noteTaskSections == null) {
        break missingId;
      }

      id = R.id.noteTitleRow;
      LinearLayout noteTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (noteTitleRow == null) {
        break missingId;
      }

      id = R.id.notesEmptyHelp;
      MaterialButton notesEmptyHelp = ViewBindings.findChildViewById(rootView, id);
      if (notesEmptyHelp == null) {
        break missingId;
      }

      id = R.id.notesHelp;
      AppCompatImageButton notesHelp = ViewBindings.findChildViewById(rootView, id);
      if (notesHelp == null) {
        break missingId;
      }

      id = R.id.todoContent;
      LinearLayout todoContent = ViewBindings.findChildViewById(rootView, id);
      if (todoContent == null) {
        break missingId;
      }

      id = R.id.todoEmpty;
      LinearLayout todoEmpty = ViewBindings.findChildViewById(rootView, id);
      if (todoEmpty == null) {
        break missingId;
      }

      id = R.id.todoSkeleton;
      // Same pattern as `noteSkeleton`: the raw view is found first, then wrapped into its own
      // binding.
      View todoSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (todoSkeleton == null) {
        break missingId;
      }
      ViewFigListSkeletonBinding binding_todoSkeleton = ViewFigListSkeletonBinding.bind(todoSkeleton);

      id = R.id.todoTab;
      FrameLayout todoTab = ViewBindings.findChildViewById(rootView, id);
      if (todoTab == null) {
        break missingId;
      }

      id = R.id.todoTabText;
      TextView todoTabText = ViewBindings.findChildViewById(rootView, id);
      if (todoTabText == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The cast of `rootView` throws
      // `ClassCastException` if the root is not a `ConstraintLayout`, even when every child was
      // found.
      return new FragmentFigNoteBinding((ConstraintLayout) rootView, canvasContent, canvasTab,
          canvasTabText, completedChevron, completedCount, completedHeader, completedList,
          inProgressChevron, inProgressCount, inProgressHeader, noteContent, noteConversationList,
          noteEmpty, noteFab, noteFilterButton, noteNoteTab, noteNoteTabText, noteScroll,
          noteSelectionAll, noteSelectionCancel, noteSelectionHeader, noteSelectionProgress,
          noteSelectionTitle, binding_noteSkeleton, noteTabGroup, noteTabIndicator, noteTaskSections,
          noteTitleRow, notesEmptyHelp, notesHelp, todoContent, todoEmpty, binding_todoSkeleton,
          todoTab, todoTabText);
    }
    // Turns the numeric id into its resource name, in the standard `package:type/entry` form, so
    // the message is readable. An id unknown to these resources would make `getResourceName`
    // itself throw.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps the `@NonNull` promise on `bind` and both
    // `inflate` overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
