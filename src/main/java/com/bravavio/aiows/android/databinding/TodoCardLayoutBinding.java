package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class TodoCardLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * chatCopyBtn and copyBtn use separate ids, chat_copy_btn and copy_btn, and the layout must
   * contain both.
   */
  @NonNull
  public final ImageView chatCopyBtn;

  @NonNull
  public final ImageView copyBtn;

  @NonNull
  public final ImageView finishBtn;

  @NonNull
  public final ImageView leftImg;

  @NonNull
  public final LinearLayout notePanel;

  @NonNull
  public final ImageView shareBtn;

  /**
   * bind only finds the RecyclerView and sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView subTaskRecyclerView;

  @NonNull
  public final TextView todoDetails;

  @NonNull
  public final ImageView todoIcon;

  @NonNull
  public final TextView todoTitle;

  /**
   * Private; the ten child arguments are positional and must stay in the order bind passes them.
   */
  private TodoCardLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView chatCopyBtn,
      @NonNull ImageView copyBtn, @NonNull ImageView finishBtn, @NonNull ImageView leftImg,
      @NonNull LinearLayout notePanel, @NonNull ImageView shareBtn,
      @NonNull RecyclerView subTaskRecyclerView, @NonNull TextView todoDetails,
      @NonNull ImageView todoIcon, @NonNull TextView todoTitle) {
    this.rootView = rootView;
    this.chatCopyBtn = chatCopyBtn;
    this.copyBtn = copyBtn;
    this.finishBtn = finishBtn;
    this.leftImg = leftImg;
    this.notePanel = notePanel;
    this.shareBtn = shareBtn;
    this.subTaskRecyclerView = subTaskRecyclerView;
    this.todoDetails = todoDetails;
    this.todoIcon = todoIcon;
    this.todoTitle = todoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TodoCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a card with no parent, so it has no layout params from a container until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodoCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the parent only shapes layout params, and addView below does
    // the attaching, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.todo_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TodoCardLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is written before its lookup, so a break reports the first absent child in this
    // order. For example, if every view up to leftImg exists but notePanel does not, the message
    // names notePanel and the five later children are skipped.
    missingId: {
      id = R.id.chat_copy_btn;
      // The lookup searches below rootView only, and the generic result is cast on assignment, so
      // a wrong view class under this id throws ClassCastException instead of breaking out.
      ImageView chatCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatCopyBtn == null) {
        break missingId;
      }

      id = R.id.copy_btn;
      ImageView copyBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyBtn == null) {
        break missingId;
      }

      id = R.id.finish_btn;
      ImageView finishBtn = ViewBindings.findChildViewById(rootView, id);
      if (finishBtn == null) {
        break missingId;
      }

      id = R.id.leftImg;
      ImageView leftImg = ViewBindings.findChildViewById(rootView, id);
      if (leftImg == null) {
        break missingId;
      }

      id = R.id.notePanel;
      LinearLayout notePanel = ViewBindings.findChildViewById(rootView, id);
      if (notePanel == null) {
        break missingId;
      }

      id = R.id.share_btn;
      ImageView shareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.sub_task_recycler_view;
      RecyclerView subTaskRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (subTaskRecyclerView == null) {
        break missingId;
      }

      id = R.id.todo_details;
      TextView todoDetails = ViewBindings.findChildViewById(rootView, id);
      if (todoDetails == null) {
        break missingId;
      }

      id = R.id.todo_icon;
      ImageView todoIcon = ViewBindings.findChildViewById(rootView, id);
      if (todoIcon == null) {
        break missingId;
      }

      id = R.id.todo_title;
      TextView todoTitle = ViewBindings.findChildViewById(rootView, id);
      if (todoTitle == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout, otherwise it throws ClassCastException.
      return new TodoCardLayoutBinding((LinearLayout) rootView, chatCopyBtn, copyBtn, finishBtn,
          leftImg, notePanel, shareBtn, subTaskRecyclerView, todoDetails, todoIcon, todoTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
