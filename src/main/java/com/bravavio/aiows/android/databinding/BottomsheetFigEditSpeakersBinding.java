/*
 * Binds the edit speakers bottom sheet layout, rooted in a NestedScrollView, to seven typed
 * fields. These are a close image, a FigChipFlowLayout, two LinearLayout sections and three text
 * views. The inflate overloads build the layout with or without attaching it to a parent and then
 * call bind. bind resolves each view in a fixed order and raises a NullPointerException naming the
 * first absent one. All fields are final and set once through the private constructor, so a
 * binding only exists when every view was found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigChipFlowLayout;

/**
 * A view binding for the {@code bottomsheet_fig_edit_speakers.xml} layout.
 */
public final class BottomsheetFigEditSpeakersBinding implements ViewBinding {
  /**
   * bind casts the root to NestedScrollView, so the layout's top element must be of that type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView figEditSpeakersClose;

  /**
   * Declared with the FigChipFlowLayout type, so the view carrying this id in the layout must be
   * an instance of it.
   */
  @NonNull
  public final FigChipFlowLayout figEditSpeakersFrequentChips;

  @NonNull
  public final LinearLayout figEditSpeakersFrequentSection;

  @NonNull
  public final TextView figEditSpeakersInfo;

  @NonNull
  public final LinearLayout figEditSpeakersRows;

  @NonNull
  public final TextView figEditSpeakersSave;

  @NonNull
  public final TextView figEditSpeakersSummary;

  private BottomsheetFigEditSpeakersBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView figEditSpeakersClose,
      @NonNull FigChipFlowLayout figEditSpeakersFrequentChips,
      @NonNull LinearLayout figEditSpeakersFrequentSection, @NonNull TextView figEditSpeakersInfo,
      @NonNull LinearLayout figEditSpeakersRows, @NonNull TextView figEditSpeakersSave,
      @NonNull TextView figEditSpeakersSummary) {
    this.rootView = rootView;
    this.figEditSpeakersClose = figEditSpeakersClose;
    this.figEditSpeakersFrequentChips = figEditSpeakersFrequentChips;
    this.figEditSpeakersFrequentSection = figEditSpeakersFrequentSection;
    this.figEditSpeakersInfo = figEditSpeakersInfo;
    this.figEditSpeakersRows = figEditSpeakersRows;
    this.figEditSpeakersSave = figEditSpeakersSave;
    this.figEditSpeakersSummary = figEditSpeakersSummary;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetFigEditSpeakersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetFigEditSpeakersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout root and only uses
    // parent, if any, for layout parameters.
    View root = inflater.inflate(R.layout.bottomsheet_fig_edit_speakers, parent, false);
    // With attachToParent true the parent must not be null, because addView is invoked on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetFigEditSpeakersBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Lookups go from figEditSpeakersClose through figEditSpeakersSummary; if, say,
    // figEditSpeakersRows is absent, the block exits there and the three views after it are never
    // searched.
    missingId: {
      id = R.id.figEditSpeakersClose;
      ImageView figEditSpeakersClose = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersClose == null) {
        break missingId;
      }

      id = R.id.figEditSpeakersFrequentChips;
      FigChipFlowLayout figEditSpeakersFrequentChips = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersFrequentChips == null) {
        break missingId;
      }

      id = R.id.figEditSpeakersFrequentSection;
      LinearLayout figEditSpeakersFrequentSection = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersFrequentSection == null) {
        break missingId;
      }

      id = R.id.figEditSpeakersInfo;
      TextView figEditSpeakersInfo = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersInfo == null) {
        break missingId;
      }

      id = R.id.figEditSpeakersRows;
      LinearLayout figEditSpeakersRows = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersRows == null) {
        break missingId;
      }

      id = R.id.figEditSpeakersSave;
      TextView figEditSpeakersSave = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersSave == null) {
        break missingId;
      }

      id = R.id.figEditSpeakersSummary;
      TextView figEditSpeakersSummary = ViewBindings.findChildViewById(rootView, id);
      if (figEditSpeakersSummary == null) {
        break missingId;
      }

      // Every required view was found; a root of any type other than NestedScrollView fails at
      // this cast with ClassCastException.
      return new BottomsheetFigEditSpeakersBinding((NestedScrollView) rootView, figEditSpeakersClose, figEditSpeakersFrequentChips, figEditSpeakersFrequentSection, figEditSpeakersInfo, figEditSpeakersRows, figEditSpeakersSave, figEditSpeakersSummary);
    }
    // The id left by the last failed lookup is turned into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
