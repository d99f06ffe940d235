/*
 * Shows a paged support conversation, keeps the unsent reply as a saved draft, and posts replies
 * through the mailbox. Network calls for both sending and fetching run one at a time on a shared
 * background thread, and their results come back on the UI thread. A page's cursor starts at
 * Long.MAX_VALUE for the newest messages. The first seq of the rendered page becomes the cursor
 * for the earlier page, and the newer stack remembers the cursors to step back to. Loading is
 * skipped while a send or another load is in flight, and polling refreshes only the newest page.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvotec.relio.settings.SettingsSlide;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Two-way Relio Support conversation with paging, draft saving and periodic polling. */
public final class SupportActivity extends Activity {
  /**
   * Single static thread, so a send and a fetch never overlap, even across activity instances.
   */
  private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stack of cursors pushed when paging to earlier messages and popped by the newer button; it is
   * empty while the newest page is shown.
   */
  private final ArrayDeque<Long> newer = new ArrayDeque<>();
  private SettingsUi ui;
  private SupportMailbox mailbox;
  private ScrollView scroll;
  private LinearLayout messages;
  private Button refresh, older, newerPage, send;
  private TextView status;
  private EditText editor;
  private boolean active, loading, sending, dirty;
  /**
   * cursor is the position of the shown page and is Long.MAX_VALUE for the newest page; first is
   * the seq of the first rendered message, and 0 when none was read.
   */
  private long cursor = Long.MAX_VALUE, first;

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(RelioLocale.INSTANCE.wrap(base));
  }

  @Override public void finish() {
    super.finish();
    SettingsSlide.back(this);
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    ui = new SettingsUi(this, true);
    mailbox = new SupportMailbox(RelioSupport.INSTANCE.state(this), new SupportPages(this),
        RelioSupport.INSTANCE.getBase());
    String draft;
    // A draft that cannot be read closes the screen before any view is built.
    try { draft = mailbox.draft(); } catch (Exception e) { finish(); return; }

    LinearLayout root = PhoneUi.column(this); root.setBackgroundColor(ui.page);
    PhoneUi.bidi(root); root.setPaddingRelative(dp(16), 0, dp(16), dp(8));
    LinearLayout header = PhoneUi.row(this);
    LinearLayout.LayoutParams back = new LinearLayout.LayoutParams(dp(44), dp(44)); back.topMargin = dp(4);
    header.addView(ui.backButton(getString(app.tether.R.string.st_help), this::finish), back);
    header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    refresh = button(getString(app.tether.R.string.relio_refresh), () -> load(false));
    header.addView(refresh); root.addView(header);
    TextView title = PhoneUi.label(this, getString(app.tether.R.string.relio_relio_support), 34, true);
    title.setTextColor(ui.label); title.setPaddingRelative(0, dp(4), dp(2), dp(4));
    title.setAccessibilityHeading(true); root.addView(title);
    status = PhoneUi.label(this, "", 13, false); status.setTextColor(ui.pageText);
    status.setPaddingRelative(0, dp(4), 0, dp(4));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);

    LinearLayout pages = PhoneUi.row(this);
    // Moving earlier pushes the current cursor so the newer button can return to exactly this
    // page.
    older = button(getString(app.tether.R.string.relio_earlier), () -> { if (first > 0 && !loading) {
        newer.push(cursor); cursor = first; load(true); } });
    newerPage = button(getString(app.tether.R.string.relio_newer), () -> { if (!newer.isEmpty() && !loading) {
        cursor = newer.pop(); load(true); } });
    pages.addView(older); pages.addView(newerPage); root.addView(pages);
    older.setVisibility(View.GONE); newerPage.setVisibility(View.GONE);

    scroll = new ScrollView(this); messages = PhoneUi.column(this); scroll.addView(messages);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView registered = PhoneUi.label(this, getString(app.tether.R.string.support_recipient), 13, false);
    registered.setTextColor(ui.pageText); registered.setPaddingRelative(0, dp(6), 0, dp(4));
    root.addView(registered);

    LinearLayout composer = PhoneUi.row(this);
    editor = new EditText(this); editor.setTextColor(ui.label); editor.setHintTextColor(ui.tertiary);
    editor.setMinLines(1); editor.setMaxLines(4);
    editor.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4096) });
    editor.setHint(getString(app.tether.R.string.relio_support_message));
    editor.setText(draft);
    editor.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
      // Each keystroke restarts a 300 ms timer, so the draft is written once typing pauses. send
      // is still null while the composer is being built.
      @Override public void onTextChanged(CharSequence a, int b, int c, int d) {
        dirty = true; handler.removeCallbacks(saveDraft);
        handler.postDelayed(saveDraft, 300); if (send != null) updateSend(); }
      @Override public void afterTextChanged(Editable a) {}
    });
    composer.addView(editor, new LinearLayout.LayoutParams(0, -2, 1));
    send = button(getString(app.tether.R.string.relio_send), this::send); composer.addView(send);
    root.addView(composer); updateSend();
    setContentView(root); PhoneUi.insets(root, true);
    root.setFocusableInTouchMode(true); root.requestFocus();
  }

  @Override public void onResume() {
    super.onResume();
    if (mailbox == null) return;
    // Shows the cached page at once, then starts polling every 20 seconds.
    active = true; load(true); handler.postDelayed(poll, 20_000);
  }

  @Override public void onPause() {
    // The pending debounced save is cancelled and replaced by an immediate save, so no edit is
    // lost when leaving.
    active = false; handler.removeCallbacks(poll); handler.removeCallbacks(saveDraft);
    saveDraft(); super.onPause();
  }

  private final Runnable saveDraft = this::saveDraft;
  private void saveDraft() {
    // dirty is cleared only after a successful save, so a failed save is retried on the next
    // trigger.
    if (!dirty || mailbox == null || editor == null) return;
    try { mailbox.save(editor.getText().toString()); dirty = false; } catch (Exception ignored) {}
  }

  private void updateSend() {
    // The input filter counts chars, not bytes, so the UTF-8 size is checked separately; for
    // example "é" is one char but two bytes. Blank text made only of whitespace never enables
    // sending.
    String body = editor.getText().toString().trim();
    send.setEnabled(!sending && !body.isEmpty() &&
        body.getBytes(StandardCharsets.UTF_8).length <= SupportMailbox.MAX_BYTES);
  }

  private void send() {
    if (sending || !send.isEnabled()) return;
    // The draft is saved before sending, and the editor stays locked until the result arrives.
    String body = editor.getText().toString(); saveDraft(); sending = true;
    editor.setEnabled(false); updateSend(); status.setText(getString(app.tether.R.string.support_sending));
    NETWORK.execute(() -> {
      Exception error = null;
      try { mailbox.send(body); } catch (Exception e) { error = e; }
      Exception finalError = error;
      runOnUiThread(() -> {
        // The callback can arrive after the screen is gone, so it stops rather than touching the
        // destroyed views.
        if (isDestroyed()) return; sending = false; editor.setEnabled(true);
        if (finalError == null) {
          editor.setText(mailbox.draft());
          // After a successful send the view returns to the newest page, so the new message is
          // visible.
          dirty = false; handler.removeCallbacks(saveDraft); newer.clear(); cursor = Long.MAX_VALUE;
          status.setText(""); load(true);
        } else status.setText(getString(finalError instanceof SupportRelay.Status &&
            ((SupportRelay.Status) finalError).code == 429 ? app.tether.R.string.support_limit
            : app.tether.R.string.support_unconfirmed));
        updateSend();
      });
    });
  }

  private final Runnable poll = new Runnable() { @Override public void run() {
    // Polling only refreshes when the newest page is shown, so a reader browsing older pages is
    // not moved. It keeps rescheduling itself until the screen pauses.
    if (!active) return; if (cursor == Long.MAX_VALUE) load(false); handler.postDelayed(this, 20_000); } };

  private void load(boolean showCache) {
    // requested captures the cursor so the result can be matched to the page that was asked for.
    if (!active || loading || sending) return; long requested = cursor;
    // The cached copy renders immediately; if reading it fails, the empty state is shown instead.
    if (showCache) { try { render(mailbox.cached(requested)); } catch (Exception e) { render(null); } }
    boolean started = false; try { started = mailbox.getStarted(); } catch (Exception ignored) {}
    // Until the conversation has started, only the cached view is shown and nothing is fetched.
    if (!started) return; loading = true; refresh.setEnabled(false); older.setEnabled(false); newerPage.setEnabled(false);
    NETWORK.execute(() -> { JSONObject page = null; try { page = mailbox.fetch(requested); } catch (Exception ignored) {}
      JSONObject finalPage = page; runOnUiThread(() -> { if (isDestroyed()) return;
        loading = false; refresh.setEnabled(true); older.setEnabled(true); newerPage.setEnabled(true); if (!active) return;
        // If the cursor moved while the fetch ran, this result belongs to another page and is
        // dropped, and the current cursor is loaded instead.
        if (requested != cursor) load(true); else if (finalPage != null) { render(finalPage); if (!sending) status.setText(""); }
        else if (!sending) status.setText(getString(app.tether.R.string.support_offline)); });
    });
  }

  private void render(JSONObject page) {
    // first is reset so that a page without rows cannot offer older paging.
    messages.removeAllViews(); first = 0; JSONArray rows = page == null ? null : page.optJSONArray("messages");
    int count = rows == null ? 0 : rows.length();
    if (count == 0) { boolean started = false; try { started = mailbox.getStarted(); } catch (Exception ignored) {}
      TextView empty = PhoneUi.label(this, getString(started ? app.tether.R.string.support_empty
          : app.tether.R.string.support_first_message), 16, false);
      empty.setTextColor(ui.pageText); empty.setPadding(0, dp(12), 0, dp(12)); messages.addView(empty); }
    for (int i = 0; i < count; i++) { JSONObject item = rows.optJSONObject(i); if (item == null) continue;
      // Only the row at index 0 sets first, so that row must carry the lowest seq for earlier
      // paging to continue from it.
      if (i == 0) first = item.optLong("seq"); boolean mine = "customer".equals(item.optString("author"));
      LinearLayout bubble = PhoneUi.column(this); bubble.setPadding(dp(13), dp(10), dp(13), dp(10));
      bubble.setBackground(PhoneUi.shape(mine ? ui.tint : ui.surface, 14, this));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      // The 40 dp margin on the opposite side keeps customer bubbles on the end edge and support
      // bubbles on the start edge.
      lp.gravity = mine ? Gravity.END : Gravity.START; lp.setMargins(mine ? dp(40) : 0, dp(5), mine ? 0 : dp(40), dp(5));
      TextView body = PhoneUi.label(this, item.optString("body"), 17, false); body.setTextColor(mine ? 0xFFFFFFFF : ui.label); body.setTextIsSelectable(true); bubble.addView(body);
      // created is taken as seconds and multiplied by 1000 for Date; for example 1700000000
      // becomes 1700000000000 ms.
      String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getResources().getConfiguration().getLocales().get(0)).format(new Date(item.optLong("created") * 1000));
      TextView author = PhoneUi.label(this, (mine ? getString(app.tether.R.string.support_you) : getString(app.tether.R.string.relio_relio_support)) + " \u00b7 " + when, 12, false);
      author.setTextColor(mine ? 0xD9FFFFFF : ui.secondary); bubble.addView(author); messages.addView(bubble, lp); }
    boolean canOlder = page != null && page.optBoolean("more") && first > 0;
    older.setVisibility(canOlder ? View.VISIBLE : View.GONE); newerPage.setVisibility(newer.isEmpty() ? View.GONE : View.VISIBLE);
    // Scrolling to the bottom is posted so it runs after the new bubbles are laid out. It happens
    // only on the newest page, and only when the view reports nothing further below.
    if (cursor == Long.MAX_VALUE && !scroll.canScrollVertically(1)) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this, null, android.R.attr.borderlessButtonStyle); button.setText(label);
    button.setAllCaps(false); button.setTextSize(17); button.setOnClickListener(v -> action.run());
    // The first state matches disabled buttons and shows tertiary; the empty state set matches
    // everything else and shows tint.
    button.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
        new int[] { ui.tertiary, ui.tint })); return button;
  }
  private int dp(int v) { return PhoneUi.dp(this, v); }
}
