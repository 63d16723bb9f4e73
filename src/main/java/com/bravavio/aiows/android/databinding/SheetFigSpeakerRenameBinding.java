/*
 * Binds the sheet_fig_speaker_rename layout to an object that keeps its root LinearLayout and
 * seventeen child views as typed final fields. Two of these are project view classes,
 * FigChipFlowLayout and LearningIntentSelector, and they are located and cast the same way as the
 * platform widgets. Either inflate overload produces the view tree and passes it to bind, which
 * checks the ids one after another and builds the binding only if all are present, otherwise
 * throwing with the name of the first absent id. Fields are assigned once in the private
 * constructor and never reassigned, so callers can hold the binding and read its views at any time
 * after creation.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigChipFlowLayout;
import com.bravavio.aiows.android.voiceprint.view.LearningIntentSelector;

/**
 * The three radio options are each a separate ImageView and label TextView rather than
 * RadioButtons, so nothing in this class records which option is selected.
 */
public final class SheetFigSpeakerRenameBinding implements ViewBinding {
  /**
   * Private and reachable only via getRoot, which returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView speakerRenameAffectedHint;

  @NonNull
  public final TextView speakerRenameAiHint;

  @NonNull
  public final FigChipFlowLayout speakerRenameChipsContainer;

  @NonNull
  public final ImageButton speakerRenameClose;

  @NonNull
  public final TextView speakerRenameDraftHint;

  @NonNull
  public final LinearLayout speakerRenameFrequentSection;

  @NonNull
  public final EditText speakerRenameInput;

  @NonNull
  public final LearningIntentSelector speakerRenameLearningIntent;

  @NonNull
  public final ImageView speakerRenameRadioApplyAll;

  @NonNull
  public final TextView speakerRenameRadioApplyAllLabel;

  @NonNull
  public final ImageView speakerRenameRadioFrequent;

  @NonNull
  public final TextView speakerRenameRadioFrequentLabel;

  @NonNull
  public final LinearLayout speakerRenameRadioRow;

  @NonNull
  public final ImageView speakerRenameRadioSingle;

  @NonNull
  public final TextView speakerRenameRadioSingleLabel;

  @NonNull
  public final TextView speakerRenameSave;

  @NonNull
  public final ProgressBar speakerRenameSaveProgress;

  /**
   * Only bind calls this, once every view is found, so all fields are non-null; because many
   * parameters share a type, the positional arguments in bind must stay in this order, or views
   * end up in the wrong fields without any compile error.
   */
  private SheetFigSpeakerRenameBinding(@NonNull LinearLayout rootView,
      @NonNull TextView speakerRenameAffectedHint, @NonNull TextView speakerRenameAiHint,
      @NonNull FigChipFlowLayout speakerRenameChipsContainer,
      @NonNull ImageButton speakerRenameClose, @NonNull TextView speakerRenameDraftHint,
      @NonNull LinearLayout speakerRenameFrequentSection, @NonNull EditText speakerRenameInput,
      @NonNull LearningIntentSelector speakerRenameLearningIntent,
      @NonNull ImageView speakerRenameRadioApplyAll,
      @NonNull TextView speakerRenameRadioApplyAllLabel,
      @NonNull ImageView speakerRenameRadioFrequent,
      @NonNull TextView speakerRenameRadioFrequentLabel, @NonNull LinearLayout speakerRenameRadioRow,
      @NonNull ImageView speakerRenameRadioSingle, @NonNull TextView speakerRenameRadioSingleLabel,
      @NonNull TextView speakerRenameSave, @NonNull ProgressBar speakerRenameSaveProgress) {
    this.rootView = rootView;
    this.speakerRenameAffectedHint = speakerRenameAffectedHint;
    this.speakerRenameAiHint = speakerRenameAiHint;
    this.speakerRenameChipsContainer = speakerRenameChipsContainer;
    this.speakerRenameClose = speakerRenameClose;
    this.speakerRenameDraftHint = speakerRenameDraftHint;
    this.speakerRenameFrequentSection = speakerRenameFrequentSection;
    this.speakerRenameInput = speakerRenameInput;
    this.speakerRenameLearningIntent = speakerRenameLearningIntent;
    this.speakerRenameRadioApplyAll = speakerRenameRadioApplyAll;
    this.speakerRenameRadioApplyAllLabel = speakerRenameRadioApplyAllLabel;
    this.speakerRenameRadioFrequent = speakerRenameRadioFrequent;
    this.speakerRenameRadioFrequentLabel = speakerRenameRadioFrequentLabel;
    this.speakerRenameRadioRow = speakerRenameRadioRow;
    this.speakerRenameRadioSingle = speakerRenameRadioSingle;
    this.speakerRenameRadioSingleLabel = speakerRenameRadioSingleLabel;
    this.speakerRenameSave = speakerRenameSave;
    this.speakerRenameSaveProgress = speakerRenameSaveProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is neither attached nor given layout params from a container.
   */
  @NonNull
  public static SheetFigSpeakerRenameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so it returns the layout's own root for bind;
   * attaching is done afterwards with addView, and the parent given here must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static SheetFigSpeakerRenameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent even without attaching lets the inflater derive the root's layout params
    // from it.
    View root = inflater.inflate(R.layout.sheet_fig_speaker_rename, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on an already inflated tree as well as on the result of inflate. Ids are checked in the
   * listed order and the first failure ends the block: with the first four views present and
   * speakerRenameDraftHint absent, id is R.id.speakerRenameDraftHint when the break runs.
   */
  @NonNull
  public static SheetFigSpeakerRenameBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.speakerRenameAffectedHint;
      TextView speakerRenameAffectedHint = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameAffectedHint == null) {
        break missingId;
      }

      id = R.id.speakerRenameAiHint;
      TextView speakerRenameAiHint = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameAiHint == null) {
        break missingId;
      }

      id = R.id.speakerRenameChipsContainer;
      // This project view class is looked up like any widget; if this id belonged to a different
      // view class, the cast on assignment would throw ClassCastException instead of the null
      // check breaking out.
      FigChipFlowLayout speakerRenameChipsContainer = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameChipsContainer == null) {
        break missingId;
      }

      id = R.id.speakerRenameClose;
      ImageButton speakerRenameClose = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameClose == null) {
        break missingId;
      }

      id = R.id.speakerRenameDraftHint;
      TextView speakerRenameDraftHint = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameDraftHint == null) {
        break missingId;
      }

      id = R.id.speakerRenameFrequentSection;
      LinearLayout speakerRenameFrequentSection = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameFrequentSection == null) {
        break missingId;
      }

      id = R.id.speakerRenameInput;
      EditText speakerRenameInput = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameInput == null) {
        break missingId;
      }

      id = R.id.speakerRenameLearningIntent;
      LearningIntentSelector speakerRenameLearningIntent = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameLearningIntent == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioApplyAll;
      ImageView speakerRenameRadioApplyAll = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioApplyAll == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioApplyAllLabel;
      TextView speakerRenameRadioApplyAllLabel = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioApplyAllLabel == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioFrequent;
      ImageView speakerRenameRadioFrequent = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioFrequent == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioFrequentLabel;
      TextView speakerRenameRadioFrequentLabel = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioFrequentLabel == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioRow;
      LinearLayout speakerRenameRadioRow = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioRow == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioSingle;
      ImageView speakerRenameRadioSingle = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioSingle == null) {
        break missingId;
      }

      id = R.id.speakerRenameRadioSingleLabel;
      TextView speakerRenameRadioSingleLabel = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameRadioSingleLabel == null) {
        break missingId;
      }

      id = R.id.speakerRenameSave;
      TextView speakerRenameSave = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameSave == null) {
        break missingId;
      }

      id = R.id.speakerRenameSaveProgress;
      ProgressBar speakerRenameSaveProgress = ViewBindings.findChildViewById(rootView, id);
      if (speakerRenameSaveProgress == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeed; the root must itself be a LinearLayout,
      // or this cast throws ClassCastException.
      return new SheetFigSpeakerRenameBinding((LinearLayout) rootView, speakerRenameAffectedHint,
          speakerRenameAiHint, speakerRenameChipsContainer, speakerRenameClose,
          speakerRenameDraftHint, speakerRenameFrequentSection, speakerRenameInput,
          speakerRenameLearningIntent, speakerRenameRadioApplyAll, speakerRenameRadioApplyAllLabel,
          speakerRenameRadioFrequent, speakerRenameRadioFrequentLabel, speakerRenameRadioRow,
          speakerRenameRadioSingle, speakerRenameRadioSingleLabel, speakerRenameSave,
          speakerRenameSaveProgress);
    }
    // Only a break gets here; getResourceName yields a package:type/entry name, so a missing
    // speakerRenameSave produces a message ending in id/speakerRenameSave.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
