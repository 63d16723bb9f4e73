/*
 * Builds a vertical picker that lists language codes as radio buttons under a search field,
 * optionally led by an entry for the original text. Each edit to the search text rebuilds the list
 * through render, which checks the button matching current. When the user checks a button, current
 * is updated and the code, or null for the original, is reported through selected.
 */
package com.bravavio.aiows.android.trans.translation

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.radiobutton.MaterialRadioButton
import com.bravavio.aiows.android.R

class TranslationLanguageChoices(
  context: Context,
  private val codes: List<String>,
  private val name: (String) -> String,
  initial: String? = null,
  private val allowOriginal: Boolean = false,
  private val selected: (String?) -> Unit,
) : LinearLayout(context) {
  /**
   * Last chosen code; null means the original entry, or nothing chosen when allowOriginal is
   * false.
   */
  private var current = initial

  private val choices = RadioGroup(context).apply {
    orientation = VERTICAL
  }

  private val search =
    AppCompatEditText(context).apply {
      isSingleLine = true
      setHint(R.string.meeting_translation_search_languages)
      tag = "meeting.translation.search-languages"
      minimumHeight = dp(48)
      textSize = 16f
      background = ContextCompat.getDrawable(context, R.drawable.bg_fig_transcript_search_field)
      setPadding(dp(12), dp(10), dp(12), dp(10))
      setTextColor(ContextCompat.getColor(context, R.color.color_text_title))
      setHintTextColor(ContextCompat.getColor(context, R.color.color_text1))
      inputType = InputType.TYPE_CLASS_TEXT
      contentDescription = context.getString(R.string.meeting_translation_search_languages)
    }

  private val empty =
    TextView(context).apply {
      setText(R.string.meeting_translation_no_languages)
    }

  init {
    orientation = VERTICAL
    isFocusableInTouchMode = true
    addView(search)
    addView(empty)
    addView(choices)

    search.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(text: Editable?) {
          render()
        }
      },
    )

    render()
  }

  /**
   * Converts density-independent pixels to pixels, truncating; at density 2.5, dp(12) gives 30.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  private fun render() {
    // The listener is detached first because adding a pre-checked button to a RadioGroup updates
    // the group's checked id, which would otherwise call selected during a rebuild.
    choices.setOnCheckedChangeListener(null)
    choices.removeAllViews()

    val query = search.text.toString()
    // A null entry stands for "show the original", offered only when no search is active.
    val matches =
      (if (allowOriginal && query.isBlank()) listOf<String?>(null) else emptyList()) +
        TranslationLanguages.search(codes, query)

    // The no-languages text shows only when nothing matches.
    empty.isVisible = matches.isEmpty()
    matches.forEach { code ->
      val button = MaterialRadioButton(context)
      // A generated id lets the group track which button is checked.
      button.id = generateViewId()
      button.tag = code
      button.text =
        code?.let(name)
          ?: button.context.getString(R.string.meeting_translation_original)
      // With current null, the original entry is the one checked.
      button.isChecked = code == current
      choices.addView(button)
    }

    choices.setOnCheckedChangeListener { group, id ->
      val code = group.findViewById<View>(id)?.tag as? String
      current = code
      selected(code)
    }
  }
}
