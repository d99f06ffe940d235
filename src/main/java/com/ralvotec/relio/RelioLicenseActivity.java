/*
 * Shows the license screen, rebuilding its whole view from three JSON snapshots each time
 * something changes: the server status, a locally cached summary and the current order. Every
 * server action goes through call(), which marks the screen busy and runs the request on one
 * background thread. That thread re-reads the cached summary, notifies the other license listeners
 * and reschedules the background job, then returns to the main thread to store errors, pass the
 * response to a callback and render again. The cached summary is also re-read when the screen
 * becomes visible and on a timer set from its checkAfter value. Web checkout opens a browser, and
 * status is queried again when a return intent arrives or on the next resume.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tether.R;

import com.ralvotec.relio.settings.SettingsSlide;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelioLicenseActivity extends Activity {

    /**
     * Intent extra carrying the order id back from a checkout; acceptReturn reads it and removes
     * it.
     */
    static final String EXTRA_RETURN_ORDER = "com.ralvotec.relio.license.RETURN_ORDER";

    /**
     * A single worker thread, so summary reads and server requests run one at a time in submission
     * order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used only to post checkCache; render() removes any pending post before
     * adding one, so at most one re-read is queued.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable checkCache = this::refreshCached;
    private RelioLicenseClient api;
    private SettingsUi ui;
    /**
     * Last status or restore response; null until one succeeds, and reset to null when a status or
     * restore call fails.
     */
    private JSONObject status;
    /**
     * Locally cached summary from api.cachedSummary; render() relies on it whenever the server
     * state is not used.
     */
    private JSONObject cached;
    private JSONObject currentOrder;
    /**
     * True while a request is in flight; call() drops new requests while it is set, and most rows
     * are disabled.
     */
    private boolean busy;
    /**
     * String resource id of the last error from any action except checkout-link; 0 means no error.
     */
    private int failure;
    /**
     * String resource id of the last checkout-link or browser-launch error, shown under the buy
     * button.
     */
    private int buyFailure;
    /**
     * Set only when a request threw a non-TLS IOException; it makes render() keep the cached state
     * and show the unreachable notice.
     */
    private boolean networkUnavailable;
    /**
     * Set after the checkout page was opened, so the next resume queries status; it is kept across
     * recreation in the saved state.
     */
    private boolean awaitingReturn;
    /**
     * Validated order id from the last return intent; render() matches it against lastPaid.order.
     */
    private String returnedOrder;
    private boolean visible;

    /**
     * Also runs SettingsSlide.back, which includes the nav bar's back action, since that action
     * calls finish.
     */
    @Override public void finish() {
        super.finish();
        SettingsSlide.back(this);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new RelioLicenseClient(this);
        // Restored before acceptReturn so that a launch intent carrying a returned order can still
        // reset the flag.
        if (saved != null) awaitingReturn = saved.getBoolean("awaitingReturn");
        acceptReturn(getIntent());
        render();
        // The first render has no status yet, so it shows the cached state or "unverified" until
        // this request returns.
        if (api.configured()) call("status", new JSONObject(), this::applyStatus);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("awaitingReturn", awaitingReturn);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery; status is re-queried only
        // when this intent carried the return extra.
        setIntent(intent);
        if (acceptReturn(intent) && api.configured()) {
            call("status", new JSONObject(), this::applyStatus);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Covers a user who comes back from the browser without a return intent. The flag is
        // cleared before the call so later resumes don't repeat it; if busy, it stays set for the
        // next resume.
        if (awaitingReturn && api.configured() && !busy) {
            awaitingReturn = false;
            call("status", new JSONObject(), this::applyStatus);
        }
    }

    /**
     * Returns true whenever the extra is present, even with a bad value, so the caller still
     * re-queries status. Removing the extra makes a later check of the same Intent object return
     * false. The value must be 20 to 64 letters, digits, "_" or "-"; "abc" becomes null.
     */
    private boolean acceptReturn(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_RETURN_ORDER)) return false;
        String order = intent.getStringExtra(EXTRA_RETURN_ORDER);
        intent.removeExtra(EXTRA_RETURN_ORDER);
        returnedOrder = order != null && order.matches("[A-Za-z0-9_-]{20,64}") ? order : null;
        awaitingReturn = false;
        return true;
    }

    @Override protected void onStart() {
        super.onStart();
        // visible is set first because refreshCached returns early while it is false; the read is
        // skipped while busy because call() refreshes the summary itself.
        visible = true;
        if (api.configured() && !busy) refreshCached();
    }

    @Override protected void onStop() {
        visible = false;
        // Cancels the pending timer; a read already running still finishes, but its UI update is
        // dropped because visible is false.
        clock.removeCallbacks(checkCache);
        super.onStop();
    }

    private void refreshCached() {
        // Visibility is checked again on the main thread because the screen may stop while the
        // summary is being read.
        if (!visible || !api.configured() || isFinishing() || isDestroyed()) return;
        io.execute(() -> {
            JSONObject summary = api.cachedSummary(true);
            runOnUiThread(() -> {
                if (!visible || isDestroyed()) return;
                cached = summary;
                render();
            });
        });
    }

    @Override protected void onDestroy() {
        clock.removeCallbacks(checkCache);
        // shutdownNow discards queued tasks and interrupts the running one; callbacks already
        // posted are stopped by their isDestroyed checks.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override protected void attachBaseContext(Context base) {
        // The wrapped context sets the locale that date, amount, localTitle and the "fa" checks
        // read from the configuration.
        super.attachBaseContext(RelioLocale.INSTANCE.wrap(base));
    }

    private void render() {
        // The scroll offset is read from the old SettingsUi before it is replaced, because each
        // render builds a fresh view tree and content view.
        int scroll = ui != null ? ui.scroll.getScrollY() : 0;
        ui = new SettingsUi(this);
        ui.navBar(getString(R.string.license_title), this::finish);
        setContentView(ui.frame);
        int tint = ui.tileColor("indigo");
        // When no license client is configured, only a notice and the privacy footnote appear,
        // with no rows and no timer.
        if (!api.configured()) {
            LinearLayout section = ui.section(null);
            ui.subtitleRow(section, "seal", tint, getString(R.string.license_unconfigured), getString(R.string.license_unconfigured_detail), null);
            ui.footnote(ui.body, getString(R.string.license_privacy));
            return;
        }
        String state = status == null ? "" : status.optString("state");
        String shown = cached == null ? "unverified" : cached.optString("state");
        // The server state wins when it is not an entitled state, the device is not offline, and
        // either no request is running or a status is known. Otherwise the cached state is used,
        // and a cached "active" reads as licensed. Examples: status null and busy shows the cached
        // state; server "expired" shows expired; server "trial" with cached "active" shows
        // licensed.
        boolean entitled = "trial".equals(state) || "licensed".equals(state) || "perpetual".equals(state);
        if (!networkUnavailable && (!busy || status != null) && !entitled) {
            shown = state;
        } else if ("active".equals(shown)) {
            shown = "licensed";
        }
        // Any error other than an offline failure forces "unverified", whatever either snapshot
        // says.
        if (failure != 0 && !networkUnavailable) shown = "unverified";
        LinearLayout section = ui.section(null);
        ui.valueRow(section, "seal", tint, getString(statusRes(shown)), null, null)
                .busy(busy);
        // Prefers cached validUntil, then falls back to status expires, else 0; the row appears
        // only for values above 0 and below 253402300799.
        long validUntil = cached == null || !cached.has("validUntil")
                ? status == null ? 0 : status.optLong("expires", 0)
                : cached.optLong("validUntil");
        if (validUntil > 0 && validUntil < 253402300799L) ui.valueRow(section,
                getString(R.string.st_lic_valid_until), date(validUntil), null);
        if (cached != null && cached.has("verifiedAt")) ui.valueRow(section,
                getString(R.string.st_lic_last_checked), date(cached.optLong("verifiedAt")), null);
        if (failure != 0 || networkUnavailable) {
            // A specific server error is shown as its own message; a generic network error or an
            // offline state shows the unreachable text instead.
            ui.footnote(ui.body, getString(failure != 0 && failure != R.string.license_network_error
                    ? failure : R.string.st_lic_unreachable));
            LinearLayout retry = ui.section(null);
            ui.textButtonRow(retry, getString(R.string.st_try_again),
                            () -> call("status", new JSONObject(), this::applyStatus))
                    .enabled(!busy);
        }
        clock.removeCallbacks(checkCache);
        // Re-read the cached summary shortly before the server asks for a new check.
        if (visible && !busy && cached != null && cached.has("checkAfter")) {
            // checkAfter is capped at 60 seconds, reduced by one and kept at least one second: 300
            // gives 59 s, 30 gives 29 s, and 0 or 1 gives 1 s. Each refresh renders and reposts,
            // so the loop runs while the screen is visible and idle.
            long seconds = Math.min(cached.optLong("checkAfter"), 60) - 1;
            clock.postDelayed(checkCache, Math.max(1, seconds) * 1000L);
        }
        if ("available".equals(state)) {
            LinearLayout start = ui.section(null);
            // state is "available" only when status is non-null, so status can be read here; the
            // trial length defaults to 3 days.
            int days = status.optInt("trialDays", 3);
            ui.textButtonRow(start, getResources().getQuantityString(
                            R.plurals.license_start_trial, days, days), this::confirmTrial)
                    .enabled(!busy && failure == 0);
        }
        // Web purchase offers "buy" during a trial and "renew" when licensed or expired; the
        // footnote shows the last checkout error first, then the test-payment note or the normal
        // detail.
        boolean web = status != null && "web".equals(status.optString("purchaseMode"));
        if (web && ("trial".equals(state) || "licensed".equals(state) || "expired".equals(state))) {
            LinearLayout buyButton = ui.section(null);
            ui.textButtonRow(buyButton, getString("trial".equals(state)
                            ? R.string.st_lic_buy : R.string.st_fix_renew_license),
                            this::startCheckout)
                    .enabled(!busy && failure == 0);
            ui.footnote(ui.body, getString(buyFailure != 0 ? buyFailure : status.optBoolean("paymentTest")
                    ? R.string.st_lic_test_payment : R.string.st_lic_buy_detail));
        }
        JSONObject lastPaid = status == null ? null : status.optJSONObject("lastPaid");
        // A payment counts as recent when its order matches the id the browser returned, or when
        // paidAt in seconds falls within the last 86400 by the device clock; a missing order reads
        // as "" and never equals a null returnedOrder.
        boolean recentPayment = lastPaid != null
                && (lastPaid.optString("order").equals(returnedOrder)
                || lastPaid.optLong("paidAt") > System.currentTimeMillis() / 1000 - 86400);
        if (recentPayment) {
            LinearLayout paid = ui.section(getString(R.string.license_order_section));
            ui.subtitleRow(paid, null, 0, getString(R.string.st_lic_paid),
                    orderTitle(lastPaid) + " · " + price(lastPaid), null);
        } else if (currentOrder != null) {
            LinearLayout order = ui.section(getString(R.string.license_order_section));
            ui.subtitleRow(order, null, 0, orderTitle(currentOrder),
                    orderDescription(currentOrder), null);
            // Only pending orders get a manual check button; the footnote differs between web and
            // sandbox mode.
            if ("pending".equals(currentOrder.optString("state"))) {
                ui.textButtonRow(order, getString(R.string.st_lic_check_order),
                                this::checkOrder)
                        .enabled(!busy);
                ui.footnote(ui.body, getString(web ? R.string.st_lic_confirming
                        : R.string.license_sandbox_waiting));
            }
        }
        JSONArray plans = status == null ? null : status.optJSONArray("plans");
        String purchase = status == null ? "disabled"
                : status.optString("purchaseMode");
        // Sandbox plans are listed unless the state is available or perpetual; rows are disabled
        // while a pending order exists, so only one order is open at a time.
        if (!"available".equals(state) && !"perpetual".equals(state)
                && "sandbox".equals(purchase) && plans != null && plans.length() > 0) {
            LinearLayout shop = ui.section(getString(R.string.st_lic_test_plans));
            for (int index = 0; index < plans.length(); index++) {
                JSONObject plan = plans.optJSONObject(index);
                // Non-object entries in plans are skipped rather than failing the whole list.
                if (plan == null) continue;
                ui.subtitleRow(shop, null, 0, localTitle(plan.optString("title")),
                                duration(plan, "days") + " · " + amount(plan, "amount"),
                                () -> checkoutDialog(plan))
                        .enabled(!busy && failure == 0 && (currentOrder == null
                                || !"pending".equals(currentOrder.optString("state"))));
            }
            ui.footnote(ui.body, getString(R.string.license_sandbox_detail));
        }
        LinearLayout device = ui.section(getString(R.string.st_lic_move));
        // The recovery code row needs a known status that is not "available"; restore is always
        // offered but disabled while busy.
        if (status != null && !"available".equals(state)) ui.valueRow(device,
                        getString(R.string.st_lic_recovery_code), getString(status.optBoolean("hasRecoveryCode")
                                ? R.string.st_lic_saved : R.string.st_lic_not_made), this::confirmRecoveryCode)
                .enabled(!busy && failure == 0);
        ui.valueRow(device, getString(R.string.st_lic_restore), null, this::restoreDialog)
                .enabled(!busy);
        ui.footnote(ui.body, getString(R.string.license_privacy));
        // Keep the scroll position across rebuilds.
        ui.scroll.post(() -> {
            // ui is read when the post runs, so if a later render replaced it, the offset goes to
            // the newest scroll view.
            if (ui != null) ui.scroll.scrollTo(0, scroll);
        });
    }

    private void applyStatus(JSONObject next) {
        status = next;
        JSONObject pending = next.optJSONObject("pendingOrder");
        // The server's pending order replaces the held one when there is one, when none is held,
        // or when the held one is still pending. So a pending order the server stops listing
        // becomes null, while a paid or expired order set by checkOrder is kept.
        if (pending != null || currentOrder == null
                || "pending".equals(currentOrder.optString("state"))) currentOrder = pending;
    }

    private void confirmTrial() {
        RelioAlert.show(this, getString(R.string.license_trial_confirm),
                getString(R.string.license_trial_detail),
                new RelioAlert.Button(getString(R.string.st_cancel), 1, null),
                new RelioAlert.Button(getString(R.string.license_start), 0,
                        () -> {
                            // The trial starts through a status request with startTrial true, so
                            // its response is handled like any status; if building the payload
                            // fails, nothing is sent.
                            JSONObject payload = new JSONObject();
                            try {
                                payload.put("startTrial", true);
                            } catch (JSONException ignored) {
                                return;
                            }
                            call("status", payload, this::applyStatus);
                        }));
    }

    private void checkoutDialog(JSONObject plan) {
        // The coupon is capped at 32 characters, trimmed and upper-cased with Locale.ROOT, so the
        // device language can't change letter mapping.
        EditText coupon = field(R.string.license_coupon, 32);
        RelioAlert.show(this, localTitle(plan.optString("title")),
                getString(R.string.license_sandbox_detail) + "\n"
                        + amount(plan, "amount"), coupon,
                new RelioAlert.Button(getString(R.string.st_cancel), 1, null),
                new RelioAlert.Button(getString(R.string.license_prepare_order), 0, () -> {
                    String code = coupon.getText().toString().trim()
                            .toUpperCase(Locale.ROOT);
                    try {
                        // Each confirmation sends a fresh random UUID as idempotencyKey; a plan
                        // without an id throws here and nothing is sent.
                        JSONObject payload = new JSONObject()
                                .put("plan", plan.getString("id"))
                                .put("idempotencyKey", UUID.randomUUID().toString());
                        if (!code.isEmpty()) payload.put("coupon", code);
                        // The checkout response becomes the current order directly, without going
                        // through applyStatus.
                        call("checkout", payload, order -> currentOrder = order);
                    } catch (JSONException ignored) {
                    }
                }));
    }

    private void startCheckout() {
        // The old buy error is cleared before the request, so a fresh attempt starts clean.
        buyFailure = 0;
        call("checkout-link", new JSONObject(), token -> {
            // call() sets buyFailure before this callback runs, so the errors set here replace it
            // and appear in the render that follows.
            if (!visible) return;
            boolean fa = "fa".equals(getResources().getConfiguration()
                    .getLocales().get(0).getLanguage());
            // The link is built from the client origin, the returned token and a Persian-language
            // flag; a null link is reported as a network error.
            String link = RelioLicenseClient.checkoutUrl(api.origin(),
                    token.optString("checkoutToken"), fa);
            if (link == null) {
                buyFailure = R.string.license_network_error;
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Custom Tabs extras, so a supporting browser opens the page as a tab.
            Bundle session = new Bundle();
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(session);
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                    getColor(R.color.relio_bg_grouped));
            try {
                startActivity(intent);
                // awaitingReturn is set only after the browser really started, and returnedOrder
                // is cleared so an earlier return can't mark this payment as recent.
                awaitingReturn = true;
                returnedOrder = null;
            } catch (ActivityNotFoundException ignored) {
                buyFailure = R.string.st_lic_no_browser;
            }
        });
    }

    private void checkOrder() {
        if (currentOrder == null) return;
        try {
            // Runs the order query by id. Once paid, status is chained from the callback; this
            // works because call() clears busy before invoking result.
            call("order", new JSONObject().put("order", currentOrder.getString("order")), order -> {
                currentOrder = order;
                if ("paid".equals(order.optString("state"))) call("status", new JSONObject(), this::applyStatus);
            });
        } catch (JSONException ignored) {
        }
    }

    private void confirmRecoveryCode() {
        RelioAlert.show(this, getString(R.string.license_create_code),
                getString(R.string.license_create_code_detail),
                new RelioAlert.Button(getString(R.string.st_cancel), 1, null),
                new RelioAlert.Button(getString(android.R.string.ok), 0,
                        () -> call("recovery-code", new JSONObject(), result -> {
                            String code = result.optString("recoveryCode");
                            // A code that is not 20 to 90 letters, digits, "_" or "-" is dropped
                            // silently and nothing is shown.
                            if (!code.matches("[A-Za-z0-9_-]{20,90}")) return;
                            if (status != null) try {
                                // Patches the status locally so the row reads "saved" in the
                                // render that follows, without another request.
                                status.put("hasRecoveryCode", true);
                            } catch (JSONException ignored) {
                            }
                            showRecoveryCode(code);
                        })));
    }

    private void showRecoveryCode(String code) {
        RelioSheet sheet = RelioSheet.show(this, getString(R.string.license_save_code),
                getString(R.string.st_done), null);
        // FLAG_SECURE blocks screenshots and screen capture of the sheet holding the code.
        if (sheet.dialog.getWindow() != null) sheet.dialog.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        SettingsUi block = new SettingsUi(this, false);
        LinearLayout group = block.group();
        TextView value = block.paragraph(group, code);
        // Monospace, left-to-right and selectable text lets the code be read and copied exactly,
        // even in right-to-left locales.
        value.setTypeface(Typeface.MONOSPACE);
        value.setTextDirection(View.TEXT_DIRECTION_LTR);
        value.setTextIsSelectable(true);
        LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        width.topMargin = block.dp(12);
        sheet.content.addView(group, width);
        TextView note = PhoneUi.label(this, getString(R.string.license_save_code_detail), 13, false);
        note.setTextColor(block.pageText);
        note.setPaddingRelative(block.dp(20), block.dp(6), block.dp(20), 0);
        sheet.content.addView(note);
    }

    private void restoreDialog() {
        // The 90-character limit matches the longest code accepted on creation; field() masks this
        // input as a password.
        EditText code = field(R.string.license_recovery_code, 90);
        RelioAlert.show(this, getString(R.string.st_lic_restore),
                getString(R.string.license_restore_detail), code,
                new RelioAlert.Button(getString(R.string.st_cancel), 1, null),
                new RelioAlert.Button(getString(android.R.string.ok), 0, () -> {
                    try {
                        // A successful restore is applied as a new status; a failure clears status
                        // and order like a failed status call.
                        call("restore", new JSONObject()
                                .put("recoveryCode", code.getText().toString().trim()), this::applyStatus);
                    } catch (JSONException ignored) {
                    }
                }));
    }

    private EditText field(int hint, int limit) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The password variation is chosen by comparing the hint to the recovery code string, so
        // only that field is masked.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (hint == R.string.license_recovery_code
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : 0));
        field.setHint(hint);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        field.setTextSize(15);
        field.setBackground(PhoneUi.shape(getColor(R.color.relio_bg_grouped), 8, this));
        int inset = PhoneUi.dp(this, 10);
        field.setPadding(inset, PhoneUi.dp(this, 8), inset, PhoneUi.dp(this, 8));
        return field;
    }

    private void call(String action, JSONObject payload, Consumer<JSONObject> result) {
        // Requests made while busy or closing are dropped, not queued. Rendering before the work
        // starts shows the busy spinner and disables the buttons.
        if (busy || !api.configured() || isDestroyed() || isFinishing()) return;
        busy = true;
        failure = 0;
        render();
        boolean first = status == null;
        io.execute(() -> {
            // The first request also reads the cached summary before the network, so the screen
            // has data while the call is pending.
            if (first) {
                JSONObject summary = api.cachedSummary(true);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    cached = summary;
                    render();
                });
            }
            JSONObject response = null;
            int error = 0;
            boolean offline = false;
            try {
                response = api.request(action, payload);
            } catch (RelioLicenseClient.Failure reason) {
                error = errorRes(reason.reason);
            } catch (SSLException ignored) {
                error = R.string.license_network_error;
            } catch (IOException ignored) {
                error = R.string.license_network_error;
                offline = true;
            } catch (Exception ignored) {
                error = R.string.license_network_error;
            }
            // Runs after success or failure alike: re-reads the summary, notifies the other
            // license listeners and reschedules the background job.
            JSONObject summary = api.cachedSummary(true);
            RelioLicenseExtension.changed();
            RelioHealthLive.INSTANCE.licenseChanged();
            RelioLicenseJob.Companion.schedule(getApplicationContext());
            // The lambda needs effectively final copies of the locals set in the try block.
            JSONObject finalResponse = response;
            int finalError = error;
            boolean stale = offline;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return;
                busy = false;
                cached = summary;
                // Checkout-link errors go only to buyFailure, so they don't hide the status; other
                // actions overwrite failure and networkUnavailable, clearing both on success.
                if ("checkout-link".equals(action)) buyFailure = finalError;
                else {
                    failure = finalError;
                    networkUnavailable = stale;
                }
                // A failed status or restore drops status and order, so render() falls back to the
                // cached summary.
                if (finalError != 0 && ("status".equals(action) || "restore".equals(action))) {
                    status = null;
                    currentOrder = null;
                }
                // The callback runs only on success and before render(), so its state changes
                // appear in this rebuild.
                if (finalResponse != null) result.accept(finalResponse);
                render();
            });
        });
    }

    /**
     * Maps server failure codes to messages; any unknown code gets the generic network error.
     */
    private int errorRes(String code) {
        switch (code) {
            case "recovery_invalid":
                return R.string.license_recovery_invalid;
            case "recovery_required":
                return R.string.license_recovery_required;
            case "order_pending":
                return R.string.license_pending_error;
            case "coupon_unavailable":
                return R.string.license_coupon_error;
            case "already_perpetual":
                return R.string.license_perpetual;
            case "purchase_unavailable":
                return R.string.st_lic_sales_closed;
            case "retry_later":
                return R.string.st_lic_try_later;
            default:
                return R.string.license_network_error;
        }
    }

    /**
     * Any state not listed, including "" and "unverified", shows as unverified.
     */
    private int statusRes(String state) {
        switch (state) {
            case "available":
                return R.string.license_available;
            case "trial":
                return R.string.license_trial;
            case "licensed":
                return R.string.license_active;
            case "perpetual":
                return R.string.license_perpetual;
            case "expired":
                return R.string.license_expired;
            default:
                return R.string.license_unverified;
        }
    }

    private String date(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                getResources().getConfiguration().getLocales().get(0)).format(new Date(seconds * 1000));
    }

    private String amount(JSONObject plan, String key) {
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        // Rial amounts are shown in toman (1 toman = 10 rial).
        if ("IRR".equals(plan.optString("currency"))) {
            long money = plan.optLong(key);
            if (money % 10 == 0) {
                return getString(R.string.st_lic_toman, String.format(locale, "%,d", money / 10));
            }
            return getString(R.string.st_lic_toman, String.format(locale, "%,.1f", money / 10.0));
        }
        // Other currencies show the whole amount and the code, e.g. 500 and "USD" give "500 USD".
        return String.format(locale, "%,d %s", plan.optLong(key), plan.optString("currency"));
    }

    private String duration(JSONObject plan, String key) {
        int days = plan.optInt(key, 0);
        // Missing or zero days means a plan without an end, labelled perpetual.
        return days > 0 ? getResources().getQuantityString(
                R.plurals.license_days, days, days) : getString(R.string.license_perpetual);
    }

    private String orderDescription(JSONObject order) {
        boolean sandbox = "sandbox".equals(order.optString("provider"));
        String state = order.optString("state");
        // Sandbox orders read as paid, expired or else pending; other providers as paid, awaiting
        // payment or else not paid.
        int status = sandbox
                ? "paid".equals(state) ? R.string.license_order_paid
                : "expired".equals(state) ? R.string.license_order_expired
                : R.string.license_order_pending
                : "paid".equals(state) ? R.string.st_lic_paid
                : "pending".equals(state) ? R.string.st_lic_awaiting_payment
                : R.string.st_lic_not_paid;
        return getString(status) + " · " + price(order);
    }

    private String orderTitle(JSONObject order) {
        String title = localTitle(order.optString("title"));
        String number = order.optString("number");
        // Only exactly 8 digits or capital letters count as an order number; "AB12CD34" becomes
        // "AB12-CD34", wrapped in Unicode isolate marks so it stays left-to-right in right-to-left
        // text.
        if (!number.matches("[0-9A-Z]{8}")) return title;
        String code = number.substring(0, 4) + "-" + number.substring(4);
        return title + " · " + getString(R.string.st_lic_order_number, "\u2066" + code + "\u2069");
    }

    // Titles may hold "Persian | English"; pick the part for the current language.
    private String localTitle(String title) {
        int separator = title.indexOf('|');
        if (separator < 0) return title;
        String fa = title.substring(0, separator).trim();
        String en = title.substring(separator + 1).trim();
        boolean persian = "fa".equals(getResources().getConfiguration()
                .getLocales().get(0).getLanguage());
        String chosen = persian ? fa : en;
        // If the chosen half is empty, the other half is used: "X | Y" gives "Y" in English, and
        // "X |" gives "X".
        return chosen.isEmpty() ? (persian ? en : fa) : chosen;
    }

    private String price(JSONObject order) {
        String current = amount(order, "amount");
        // A discount is shown only when amount is below originalAmount; a missing originalAmount
        // reads as 0, so no discount appears.
        return order.optLong("amount") < order.optLong("originalAmount")
                ? getString(R.string.license_discount_amount, current, amount(order, "originalAmount"))
                : current;
    }
}
