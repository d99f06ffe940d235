/*
 * Builds a search bar as a horizontal row: a decorative magnifier, a single-line EditText that
 * fills the remaining width, and a clear button at the end. Callers place view in their layout and
 * read edit or text. Every edit, typed or cleared, goes through one TextWatcher that toggles the
 * clear button and passes the string to onChange.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.PhoneUi

/** The inset search field: a tinted shape fill, a magnifier glyph, an in-field
 * clear button, and a callback on every text change. */
class SearchField(a: Activity, hint: String, private val onChange: (String) -> Unit) {
  val view = LinearLayout(a).apply {
    gravity = Gravity.CENTER_VERTICAL
    background = PhoneUi.shape(a.getColor(R.color.relio_fill_tertiary), 11f, a)
  }
  val edit = EditText(a)
  /**
   * Assigned later in init than the watcher that reads it, so no text may be set on edit before
   * clear is assigned, or the watcher would touch it unset.
   */
  private val clear: ImageView

  init {
    val dp = { v: Float -> PhoneViews.dp(a, v) }
    val secondary = a.getColor(R.color.relio_label_secondary)
    val glass = ImageView(a).apply {
      setImageDrawable(PhoneViews.glyph(a, R.drawable.relio_phone_search, secondary))
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    view.addView(
      glass, LinearLayout.LayoutParams(dp(18f), dp(18f)).apply { marginStart = dp(10f) },
    )
    edit.apply {
      this.hint = hint
      textSize = 17f
      background = null
      isSingleLine = true
      setTextColor(a.getColor(R.color.relio_label))
      setHintTextColor(secondary)
      setPaddingRelative(dp(8f), 0, dp(4f), 0)
      // Shows a search action key and keeps the full-screen extract editor from opening in
      // landscape.
      imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      textAlignment = View.TEXT_ALIGNMENT_VIEW_START
      includeFontPadding = false
      addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(e: Editable?) {
          val s = e?.toString().orEmpty()
          // Hidden on empty text, so the button appears only when there is something to clear.
          clear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
          onChange(s)
        }
      })
    }
    view.addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    clear = ImageView(a).apply {
      setImageDrawable(PhoneViews.glyph(a, R.drawable.relio_phone_clear, secondary))
      val p = dp(10f)
      setPadding(p, p, p, p)
      contentDescription = a.getString(R.string.pa_clear_search)
      visibility = View.GONE
      isFocusable = true
      // Emptying the text runs the watcher too, so onChange receives an empty string and the
      // button hides itself.
      setOnClickListener { edit.setText("") }
      PhoneViews.role(this, Button::class.java.name)
    }
    view.addView(clear, LinearLayout.LayoutParams(dp(44f), dp(38f)))
    view.minimumHeight = dp(38f)
  }

  val text: String get() = edit.text.toString()
}
