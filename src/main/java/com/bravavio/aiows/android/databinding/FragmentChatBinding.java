/*
 * Binds the chat screen layout to typed, final references to its views, so callers reach each
 * widget through a field instead of repeating id lookups. Instances come only from inflate or
 * bind. inflate builds the view tree from the fragment_chat layout and hands its root to bind.
 * bind looks up every required child by id, wraps the search bar subtree in its own nested
 * binding, and passes all results to the private constructor. Any absent child makes bind throw,
 * so a returned instance never carries a null reference; after construction the object only holds
 * these references.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.animation.AudioWaveRecordingView;
import com.bravavio.aiows.android.common.animation.TextGradientAnimationView;
import com.bravavio.aiows.android.common.view.LoadingStateView;

/**
 * Implements ViewBinding so that generic code can ask for the root through getRoot without knowing
 * this concrete type.
 */
public final class FragmentChatBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the return type to
   * ConstraintLayout; bind casts the root it receives, so a root of any other type fails there
   * with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AudioWaveRecordingView audioAnimation;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final View bottomLayoutSpace;

  @NonNull
  public final FrameLayout centerLayout;

  @NonNull
  public final TextView chatEmptyGreeting;

  @NonNull
  public final NestedScrollView chatEmptyPanel;

  @NonNull
  public final TextView chatEmptySubtitle;

  @NonNull
  public final LinearLayout chatEmptySugList;

  @NonNull
  public final TextView chatGiftEntry;

  @NonNull
  public final ImageView chatGlobalSearchButton;

  @NonNull
  public final ImageView chatMoreButton;

  @NonNull
  public final TextView chatPageTitle;

  @NonNull
  public final LinearLayout chatQuotaGuide;

  @NonNull
  public final TextView chatQuotaGuideAction;

  @NonNull
  public final TextView chatQuotaGuideText;

  @NonNull
  public final RecyclerView chatRecyclerView;

  /**
   * Holds the nested binding for the search bar subtree, not the bare view, so that subtree's
   * widgets are reached through this object's own fields.
   */
  @NonNull
  public final ViewFigTranscriptSearchBarBinding chatSearchBar;

  @NonNull
  public final LinearLayout chatSuggestionCategories;

  @NonNull
  public final TextView chatSuggestionDraftStatus;

  @NonNull
  public final Button chatSuggestionsProduct;

  @NonNull
  public final Button chatSuggestionsRecordings;

  @NonNull
  public final AppCompatImageButton chatWebSearch;

  @NonNull
  public final ConstraintLayout contentPanel;

  @NonNull
  public final ConstraintLayout inputLayout;

  @NonNull
  public final EditText inputText;

  @NonNull
  public final ImageView leftAddFileBtn;

  @NonNull
  public final ImageView leftButton;

  @NonNull
  public final FrameLayout leftLayout;

  @NonNull
  public final TextGradientAnimationView loadingAnimationView;

  @NonNull
  public final LoadingStateView loadingStateView;

  /**
   * Refers to the same object as rootView, because bind assigns it from the cast root; changes
   * made through main and through getRoot affect one view.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ImageView rightAudioBtn;

  @NonNull
  public final ImageView rightButton;

  @NonNull
  public final FrameLayout rightLayout;

  @NonNull
  public final ConstraintLayout topPanel;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; each argument is stored unchanged in the final field of the same name.
   */
  private FragmentChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioWaveRecordingView audioAnimation, @NonNull LinearLayout bottomLayout,
      @NonNull View bottomLayoutSpace, @NonNull FrameLayout centerLayout,
      @NonNull TextView chatEmptyGreeting, @NonNull NestedScrollView chatEmptyPanel,
      @NonNull TextView chatEmptySubtitle, @NonNull LinearLayout chatEmptySugList,
      @NonNull TextView chatGiftEntry, @NonNull ImageView chatGlobalSearchButton,
      @NonNull ImageView chatMoreButton, @NonNull TextView chatPageTitle,
      @NonNull LinearLayout chatQuotaGuide, @NonNull TextView chatQuotaGuideAction,
      @NonNull TextView chatQuotaGuideText, @NonNull RecyclerView chatRecyclerView,
      @NonNull ViewFigTranscriptSearchBarBinding chatSearchBar,
      @NonNull LinearLayout chatSuggestionCategories, @NonNull TextView chatSuggestionDraftStatus,
      @NonNull Button chatSuggestionsProduct, @NonNull Button chatSuggestionsRecordings,
      @NonNull AppCompatImageButton chatWebSearch, @NonNull ConstraintLayout contentPanel,
      @NonNull ConstraintLayout inputLayout, @NonNull EditText inputText,
      @NonNull ImageView leftAddFileBtn, @NonNull ImageView leftButton,
      @NonNull FrameLayout leftLayout, @NonNull TextGradientAnimationView loadingAnimationView,
      @NonNull LoadingStateView loadingStateView, @NonNull ConstraintLayout main,
      @NonNull ImageView rightAudioBtn, @NonNull ImageView rightButton,
      @NonNull FrameLayout rightLayout, @NonNull ConstraintLayout topPanel) {
    this.rootView = rootView;
    this.audioAnimation = audioAnimation;
    this.bottomLayout = bottomLayout;
    this.bottomLayoutSpace = bottomLayoutSpace;
    this.centerLayout = centerLayout;
    this.chatEmptyGreeting = chatEmptyGreeting;
    this.chatEmptyPanel = chatEmptyPanel;
    this.chatEmptySubtitle = chatEmptySubtitle;
    this.chatEmptySugList = chatEmptySugList;
    this.chatGiftEntry = chatGiftEntry;
    this.chatGlobalSearchButton = chatGlobalSearchButton;
    this.chatMoreButton = chatMoreButton;
    this.chatPageTitle = chatPageTitle;
    this.chatQuotaGuide = chatQuotaGuide;
    this.chatQuotaGuideAction = chatQuotaGuideAction;
    this.chatQuotaGuideText = chatQuotaGuideText;
    this.chatRecyclerView = chatRecyclerView;
    this.chatSearchBar = chatSearchBar;
    this.chatSuggestionCategories = chatSuggestionCategories;
    this.chatSuggestionDraftStatus = chatSuggestionDraftStatus;
    this.chatSuggestionsProduct = chatSuggestionsProduct;
    this.chatSuggestionsRecordings = chatSuggestionsRecordings;
    this.chatWebSearch = chatWebSearch;
    this.contentPanel = contentPanel;
    this.inputLayout = inputLayout;
    this.inputText = inputText;
    this.leftAddFileBtn = leftAddFileBtn;
    this.leftButton = leftButton;
    this.leftLayout = leftLayout;
    this.loadingAnimationView = loadingAnimationView;
    this.loadingStateView = loadingStateView;
    this.main = main;
    this.rightAudioBtn = rightAudioBtn;
    this.rightButton = rightButton;
    this.rightLayout = rightLayout;
    this.topPanel = topPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that bind received, which is also reachable as main.
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container-derived layout parameters and stays
    // unattached; equivalent to passing null and false to the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when a parent is given. The parent still lets
    // LayoutInflater build fitting layout parameters for the root. Attachment, when requested, is
    // done separately below, so the value returned here is the inflated view itself rather than
    // the parent, which is what inflate returns when attaching.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegates all lookups to bind, so both inflate forms fail the same way on a layout that
    // lacks a required id.
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The return at the end of this block is the only way to skip the throw below. Because lookups
    // run in a fixed order, only the earliest absent view is reported: if chat_gift_entry and
    // topPanel were both missing, the break at chat_gift_entry fires first, and topPanel is never
    // checked.
    missingId: {
      id = R.id.audioAnimation;
      // ViewBindings.findChildViewById returns null rather than throwing when the id is absent.
      // Its typed result relies on an unchecked cast, so a view of a different class under this id
      // fails here with ClassCastException instead of reaching the null check.
      AudioWaveRecordingView audioAnimation = ViewBindings.findChildViewById(rootView, id);
      if (audioAnimation == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.bottom_layout_space;
      View bottomLayoutSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayoutSpace == null) {
        break missingId;
      }

      id = R.id.centerLayout;
      FrameLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.chatEmptyGreeting;
      TextView chatEmptyGreeting = ViewBindings.findChildViewById(rootView, id);
      if (chatEmptyGreeting == null) {
        break missingId;
      }

      id = R.id.chatEmptyPanel;
      NestedScrollView chatEmptyPanel = ViewBindings.findChildViewById(rootView, id);
      if (chatEmptyPanel == null) {
        break missingId;
      }

      id = R.id.chatEmptySubtitle;
      TextView chatEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (chatEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.chatEmptySugList;
      LinearLayout chatEmptySugList = ViewBindings.findChildViewById(rootView, id);
      if (chatEmptySugList == null) {
        break missingId;
      }

      id = R.id.chat_gift_entry;
      TextView chatGiftEntry = ViewBindings.findChildViewById(rootView, id);
      if (chatGiftEntry == null) {
        break missingId;
      }

      id = R.id.chatGlobalSearchButton;
      ImageView chatGlobalSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (chatGlobalSearchButton == null) {
        break missingId;
      }

      id = R.id.chatMoreButton;
      ImageView chatMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (chatMoreButton == null) {
        break missingId;
      }

      id = R.id.chatPageTitle;
      TextView chatPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatPageTitle == null) {
        break missingId;
      }

      id = R.id.chatQuotaGuide;
      LinearLayout chatQuotaGuide = ViewBindings.findChildViewById(rootView, id);
      if (chatQuotaGuide == null) {
        break missingId;
      }

      id = R.id.chatQuotaGuideAction;
      TextView chatQuotaGuideAction = ViewBindings.findChildViewById(rootView, id);
      if (chatQuotaGuideAction == null) {
        break missingId;
      }

      id = R.id.chatQuotaGuideText;
      TextView chatQuotaGuideText = ViewBindings.findChildViewById(rootView, id);
      if (chatQuotaGuideText == null) {
        break missingId;
      }

      id = R.id.chat_recycler_view;
      RecyclerView chatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chatRecyclerView == null) {
        break missingId;
      }

      id = R.id.chatSearchBar;
      // Looked up as a plain View because it is converted into a binding on the next line; the
      // null check runs first, so the nested bind only ever receives a found view.
      View chatSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (chatSearchBar == null) {
        break missingId;
      }
      // Wraps the found subtree in its own binding type; that object, not the raw view, is what
      // the constructor stores in chatSearchBar.
      ViewFigTranscriptSearchBarBinding binding_chatSearchBar = ViewFigTranscriptSearchBarBinding.bind(chatSearchBar);

      id = R.id.chatSuggestionCategories;
      LinearLayout chatSuggestionCategories = ViewBindings.findChildViewById(rootView, id);
      if (chatSuggestionCategories == null) {
        break missingId;
      }

      id = R.id.chatSuggestionDraftStatus;
      TextView chatSuggestionDraftStatus = ViewBindings.findChildViewById(rootView, id);
      if (chatSuggestionDraftStatus == null) {
        break missingId;
      }

      id = R.id.chatSuggestionsProduct;
      Button chatSuggestionsProduct = ViewBindings.findChildViewById(rootView, id);
      if (chatSuggestionsProduct == null) {
        break missingId;
      }

      id = R.id.chatSuggestionsRecordings;
      Button chatSuggestionsRecordings = ViewBindings.findChildViewById(rootView, id);
      if (chatSuggestionsRecordings == null) {
        break missingId;
      }

      id = R.id.chatWebSearch;
      AppCompatImageButton chatWebSearch = ViewBindings.findChildViewById(rootView, id);
      if (chatWebSearch == null) {
        break missingId;
      }

      id = R.id.contentPanel;
      ConstraintLayout contentPanel = ViewBindings.findChildViewById(rootView, id);
      if (contentPanel == null) {
        break missingId;
      }

      id = R.id.input_layout;
      ConstraintLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.input_text;
      EditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.leftAddFileBtn;
      ImageView leftAddFileBtn = ViewBindings.findChildViewById(rootView, id);
      if (leftAddFileBtn == null) {
        break missingId;
      }

      id = R.id.left_button;
      ImageView leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.leftLayout;
      FrameLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftLayout == null) {
        break missingId;
      }

      id = R.id.loadingAnimationView;
      TextGradientAnimationView loadingAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimationView == null) {
        break missingId;
      }

      id = R.id.loadingStateView;
      LoadingStateView loadingStateView = ViewBindings.findChildViewById(rootView, id);
      if (loadingStateView == null) {
        break missingId;
      }

      // Needs no lookup or null check, because the root itself is used, so main and rootView are
      // one object. The cast sits in the alphabetical order of the lookups, so a root of the wrong
      // type fails with ClassCastException only after every earlier child was found.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.rightAudioBtn;
      ImageView rightAudioBtn = ViewBindings.findChildViewById(rootView, id);
      if (rightAudioBtn == null) {
        break missingId;
      }

      id = R.id.right_button;
      ImageView rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.rightLayout;
      FrameLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      id = R.id.topPanel;
      ConstraintLayout topPanel = ViewBindings.findChildViewById(rootView, id);
      if (topPanel == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded. The root is cast again for the private
      // rootView field, and main receives the same object.
      return new FragmentChatBinding((ConstraintLayout) rootView, audioAnimation, bottomLayout,
          bottomLayoutSpace, centerLayout, chatEmptyGreeting, chatEmptyPanel, chatEmptySubtitle,
          chatEmptySugList, chatGiftEntry, chatGlobalSearchButton, chatMoreButton, chatPageTitle,
          chatQuotaGuide, chatQuotaGuideAction, chatQuotaGuideText, chatRecyclerView,
          binding_chatSearchBar, chatSuggestionCategories, chatSuggestionDraftStatus,
          chatSuggestionsProduct, chatSuggestionsRecordings, chatWebSearch, contentPanel,
          inputLayout, inputText, leftAddFileBtn, leftButton, leftLayout, loadingAnimationView,
          loadingStateView, main, rightAudioBtn, rightButton, rightLayout, topPanel);
    }
    // getResourceName turns the integer id kept by the last break into its full package:type/entry
    // name, so the message identifies the missing view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never receive a partly filled binding; being
    // unchecked, it needs no throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
