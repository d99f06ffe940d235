/*
 * Lets the user send photos and files to a paired iPhone and manage the shared-file list, taking
 * input from the system document picker or from other apps' share intents. Shared URIs are checked
 * in selection before anything is queued; the confirm and addSelected steps then hand them to
 * SharedFileImports on a background executor. refresh reloads pending imports, stored items,
 * former files and gallery state off the main thread and rebuilds the dynamic part of the screen,
 * and it runs again whenever the change broadcast arrives while the activity is started. saveId,
 * saveOwner, replacing and shareConsumed carry picker and share state across activity recreation.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.tether.R;
import app.tether.ui.MainActivity;

import com.ralvotec.relio.settings.SettingsSlide;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SharedFilesActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult: PICK
     * for choosing files to send, SAVE for the export destination.
     */
    private static final int PICK = 10, SAVE = 11;
    /**
     * Upper bound on URIs accepted from one pick or share; selection enforces it on the clip, on
     * the stream extra and on the merged, de-duplicated set.
     */
    private static final int MAX_SELECTION = 64;
    /**
     * Provider authorities whose shared content is refused outright. They are compared against the
     * lowercased bare authority from bareAuthority.
     */
    private static final Set<String> PRIVATE_PROVIDERS = new HashSet<>(Arrays.asList(
            "sms", "mms", "mms-sms", "telephony", "call_log", "call_log_shadow",
            "com.android.contacts", "contacts", "icc", "com.android.voicemail",
            "com.android.blockednumber"));
    /**
     * Static, so it is shared by every instance of this activity; its single thread runs all
     * storage, import and export work one task at a time in submission order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private LinearLayout sources;
    private TextView status;
    /**
     * Number of body children built in onCreate. clearHistory removes everything after this index,
     * so the nav bar, the send section and the status footnote survive each refresh.
     */
    private int fixedViews;

    /**
     * Item id and owner waiting for the SAVE result. They are saved in onSaveInstanceState so the
     * export still completes if the activity is recreated while the document creator is open.
     */
    private String saveId, saveOwner;
    /**
     * Id of a failed pending import being replaced by a new pick. While it is non-null the picker
     * allows only one file.
     */
    private String replacing;
    private SettingsUi ui;
    /**
     * visible gates UI updates from background tasks to the started state; shareConsumed records
     * that the share dialog was answered so a recreated activity does not ask again.
     */
    private boolean visible, shareConsumed;
    /**
     * Incremented on each refresh; a finished load draws only if its generation still equals this
     * value.
     */
    private int revision;

    private RelioFiles files() { return RelioFiles.get(this); }

    private final BroadcastReceiver observer = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RelioLocale.INSTANCE.wrap(newBase));
    }

    @Override public void finish() {
        super.finish();
        SettingsSlide.back(this);
    }

    /**
     * Builds the fixed part of the screen, restores saved state and, when launched by a share
     * intent, validates the shared URIs before asking for confirmation.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new SettingsUi(this);
        ui.navBar(getString(R.string.mn_photos_files), this::finish);
        sources = ui.section(getString(R.string.relio_files_send_to_iphone));
        // Both buttons clear replacing so a normal send never overwrites a failed pending import.
        ui.textButtonRow(sources, getString(R.string.mn_send_photos), () -> { replacing = null; pick(true); });
        ui.textButtonRow(sources, getString(R.string.mn_send_files), () -> { replacing = null; pick(false); });
        status = ui.footnote(ui.body, "");
        status.setVisibility(android.view.View.GONE);
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Taken after the status footnote is added, so the footnote counts as fixed and is hidden,
        // not removed, by clearHistory.
        fixedViews = ui.body.getChildCount();
        // The send buttons stay disabled until a refresh confirms there is a paired owner.
        enableSources(false);
        setContentView(ui.frame);

        if (state != null) {
            saveId = state.getString("saveID");
            saveOwner = state.getString("savePair");
            shareConsumed = state.getBoolean("consumed");
            replacing = state.getString("replacing");
        }
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            Intent share = getIntent();
            try {
                ArrayList<Uri> uris = selection(share, true);
                // The consumed flag from saved state keeps a rotation after the user answered the
                // dialog from showing it a second time; the persistable-grant flag is forwarded so
                // the import can keep access.
                if (state == null || !state.getBoolean("consumed")) confirm(
                        uris, true, (share.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
            } catch (PrivateProvider ignored) {
                PhoneUi.alert(this, getString(R.string.share_unavailable), getString(R.string.relio_files_share_private));
            } catch (Exception ignored) {
                PhoneUi.alert(this, getString(R.string.share_unavailable), getString(R.string.share_sender_permission));
            }
        }
    }

    /**
     * Dims the send section to half opacity and disables its rows when sending is not possible,
     * for example while unpaired.
     */
    private void enableSources(boolean enabled) {
        for (int i = 0; i < sources.getChildCount(); i++) sources.getChildAt(i).setEnabled(enabled);
        sources.setAlpha(enabled ? 1f : .5f);
    }

    private void clearHistory() {
        int count = ui.body.getChildCount() - fixedViews;
        if (count > 0) ui.body.removeViews(fixedViews, count);
        status.setVisibility(android.view.View.GONE);
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("saveID", saveId);
        if (saveOwner != null) out.putString("savePair", saveOwner);
        out.putBoolean("consumed", shareConsumed);
        out.putString("replacing", replacing);
    }

    @Override public void onStart() {
        super.onStart();
        visible = true;
        IntentFilter filter = new IntentFilter("com.ralvotec.relio.SHARED_FILES_CHANGED");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(observer, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(observer, filter);
        SharedFileImports.wake(this, 0L);
        refresh();
    }

    @Override public void onStop() {
        visible = false;
        unregisterReceiver(observer);
        super.onStop();
    }

    /**
     * Opens the document picker with every MIME type. The photos button narrows it to images and
     * video through EXTRA_MIME_TYPES, and multiple selection is off while replacing a single
     * failed item.
     */
    private void pick(boolean images) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, replacing == null);
        if (images) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, PICK);
    }

    /**
     * Collects the URIs from ClipData plus EXTRA_STREAM for shares, or from getData for picker
     * results, using a LinkedHashSet so duplicates collapse while order is kept. A clip of 40 and
     * a stream list of 40 different URIs passes both per-source checks but totals 80, which
     * exceeds MAX_SELECTION and throws; the same URI appearing in both counts only once.
     */
    private ArrayList<Uri> selection(Intent intent, boolean untrustedShare) throws Exception {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            if (clip.getItemCount() > MAX_SELECTION) throw new IllegalArgumentException();
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        // SEND_MULTIPLE carries a list in EXTRA_STREAM, while plain SEND carries at most one URI;
        // picker results use neither and fall through to getData.
        if (untrustedShare && Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                if (streams.size() > MAX_SELECTION) throw new IllegalArgumentException();
                uris.addAll(streams);
            }
        } else if (untrustedShare) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) uris.add(stream);
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        // An empty result throws as well, so callers always receive between 1 and MAX_SELECTION
        // URIs.
        if (uris.isEmpty() || uris.size() > MAX_SELECTION) throw new IllegalArgumentException();
        for (Uri uri : uris) {
            // Only content URIs with an authority are accepted, which rules out file paths and
            // other schemes.
            if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) throw new SecurityException();
            String authority = bareAuthority(uri);
            // Rejects this app's own providers, including any authority that starts with the
            // package name followed by a dot.
            if (authority.equals(getPackageName()) || authority.startsWith(getPackageName() + '.')) {
                throw new SecurityException();
            }
            // For shares only, refuses providers that this app can read through its own
            // permissions, so the file is not read under the app's own access.
            if (untrustedShare && readableThroughOwnPermission(authority)) throw new PrivateProvider();
            // For shares, this process must already hold a read grant on each URI; otherwise the
            // whole selection is rejected.
            if (untrustedShare && checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }
        }
        return new ArrayList<>(uris);
    }

    // Drops any "user@" prefix so the provider authority itself is compared.
    private static String bareAuthority(Uri uri) {
        String authority = uri.getAuthority();
        return authority.substring(authority.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * True when the authority is in the fixed private list, or when the resolved provider has a
     * read permission that this app has been granted. A failed lookup is treated as not private.
     */
    private boolean readableThroughOwnPermission(String authority) {
        if (PRIVATE_PROVIDERS.contains(authority)) return true;
        try {
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            if (info != null && info.readPermission != null
                    && checkSelfPermission(info.readPermission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    /**
     * Marker type that lets onCreate show the private-content message instead of the generic
     * permission message.
     */
    private static final class PrivateProvider extends SecurityException {}

    /**
     * Requires a current paired owner first; without one it shows a pairing prompt and queues
     * nothing. Picker results are queued at once, while shares first resolve a label on the worker
     * thread and then ask for confirmation.
     */
    private void confirm(ArrayList<Uri> uris, boolean named, boolean persistable) {
        String owner = files().uiOwnerOrNull();
        if (owner == null) {
            PhoneUi.alert(this, getString(R.string.devices_pair_iphone), getString(R.string.share_pair_first));
            return;
        }
        if (!named) {
            addSelected(uris, owner, persistable);
            return;
        }
        WORK.execute(() -> {
            // A single URI shows its display name; a larger share shows only the count.
            String label = uris.size() == 1
                    ? SharedFileImports.displayName(this, uris.get(0))
                    : getString(R.string.share_count, uris.size());
            runOnUiThread(() -> {
                // The name lookup can finish after the activity has closed, so the dialog is
                // skipped in that case.
                if (isDestroyed() || isFinishing()) return;
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.share_confirm))
                        .setMessage(label)
                        .setNegativeButton(getString(R.string.relio_cancel), (d, w) -> { shareConsumed = true; finish(); })
                        .setPositiveButton(getString(R.string.share_action), (d, w) -> {
                            shareConsumed = true;
                            addSelected(uris, owner, persistable);
                        })
                        .show();
            });
        });
    }

    /**
     * Reads replacing into a local and clears the field before the background work starts, so a
     * later pick cannot reuse the replaced id. Enqueue failures are reported through message as an
     * alert.
     */
    private void addSelected(ArrayList<Uri> uris, String owner, boolean persistable) {
        String replacingID = replacing;
        replacing = null;
        status.setText(R.string.relio_files_preparing);
        status.setVisibility(android.view.View.VISIBLE);
        WORK.execute(() -> {
            try {
                SharedFileImports.enqueue(this, uris, owner, persistable, replacingID);
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) PhoneUi.alert(this, getString(R.string.share_unavailable), message(e)); });
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // A cancelled picker or document creator, or a missing result intent, changes nothing;
        // saveId stays set until a successful SAVE result.
        if (result != RESULT_OK || intent == null) return;
        if (request == PICK) {
            try {
                // Picker results skip the share-only checks, and any rejection, including the size
                // limit, is reported with the limit message.
                confirm(selection(intent, false), false,
                        (intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
            } catch (Exception ignored) {
                PhoneUi.alert(this, getString(R.string.share_unavailable), getString(R.string.share_limit));
            }
            return;
        }
        if (request != SAVE || saveId == null || intent.getData() == null) return;
        // Captures and clears the pending save before the background work, so one selection
        // exports the item only once.
        String id = saveId, owner = saveOwner;
        saveId = null;
        saveOwner = null;
        Uri out = intent.getData();
        WORK.execute(() -> {
            String message;
            try {
                // The export goes ahead only to a content URI and only if the owner recorded at
                // selection time is still the paired owner; otherwise it fails as unpaired.
                if (!"content".equals(out.getScheme()) || owner == null || !owner.equals(files().uiOwner())) {
                    throw new SharedFileStore.Failure("unpaired");
                }
                // Mode "wt" truncates the chosen document, so stale bytes from an older, longer
                // file do not remain after the copy.
                try (OutputStream stream = getContentResolver().openOutputStream(out, "wt")) {
                    files().getStore().exportTo(owner, id, stream);
                }
                message = getString(R.string.relio_files_saved);
            } catch (Exception e) {
                message = message(e);
            }
            final String shown = message;
            runOnUiThread(() -> { if (!isDestroyed()) Toast.makeText(this, shown, Toast.LENGTH_LONG).show(); });
        });
    }

    /**
     * Loads every list off the main thread, then rebuilds the dynamic sections below fixedViews.
     * Because the executor runs tasks in order and only the newest generation draws, an older slow
     * load never overwrites a newer one.
     */
    private void refresh() {
        int generation = ++revision;
        WORK.execute(() -> {
            try {
                String owner = files().uiOwner();
                JSONArray pending = SharedFileImports.pending(this, owner);
                JSONArray items = files().getStore().items(owner);
                int formerCount = files().formerFiles();
                Map<String, String> gallery = files().galleryStates(owner);
                boolean save = files().galleryEnabled();
                runOnUiThread(() -> {
                    // Results arriving after onStop, or superseded by a later refresh, are
                    // dropped.
                    if (!visible || revision != generation) return;
                    clearHistory();
                    enableSources(true);
                    if (pending.length() > 0) {
                        LinearLayout section = ui.section(getString(R.string.relio_files_transfers));
                        for (int index = 0; index < pending.length(); index++) showPending(section, pending.optJSONObject(index), owner);
                    }
                    // Items from the iPhone are listed first, then the user's own items, each
                    // group under its own header.
                    showGroup(items, owner, true, gallery);
                    showGroup(items, owner, false, gallery);
                    // The empty-state row appears only when there are neither pending imports nor
                    // stored items.
                    if (pending.length() + items.length() == 0) {
                        LinearLayout empty = ui.section(getString(R.string.relio_files_shared));
                        ui.row(empty, "tray", ui.secondary, getString(R.string.relio_files_empty), getString(R.string.relio_files_empty_detail), null);
                    }
                    if (formerCount > 0) {
                        LinearLayout section = ui.section(getString(R.string.relio_files_former_section));
                        ui.row(section, "device", ui.secondary, getString(R.string.relio_files_former),
                                getString(R.string.relio_files_former_detail, formerCount), () -> resolveFormer(formerCount));
                    }
                    LinearLayout setting = ui.section(null);
                    // The toggle writes the save_to_gallery preference directly and then notifies
                    // RelioPrefsExtension of the change.
                    ui.switchRow(setting, null, 0, getString(R.string.mn_save_gallery), save, enabled -> {
                        RelioState.INSTANCE.prefs(this, "app").edit().putBoolean("save_to_gallery", enabled).apply();
                        RelioPrefsExtension.Companion.changed();
                    });
                    ui.footnote(ui.body, getString(R.string.mn_save_gallery_footer));
                    LinearLayout network = ui.section(null);
                    ui.valueRow(network, getString(R.string.relio_wi_fi_hotspot), null,
                            () -> SettingsSlide.open(this, new Intent(this, HotspotActivity.class)));
                    ui.footnote(ui.body, getString(R.string.mn_files_footer));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!visible || revision != generation) return;
                    clearHistory();
                    // Any load failure disables sending; an unpaired failure offers pairing, any
                    // other failure offers a retry row that calls refresh again.
                    enableSources(false);
                    boolean unpaired = e instanceof SharedFileStore.Failure && "unpaired".equals(((SharedFileStore.Failure) e).code);
                    LinearLayout empty = ui.section(getString(R.string.relio_files_shared));
                    if (unpaired) {
                        // The pairing intent carries a nonce from RelioSetup along with the
                        // pairing action.
                        ui.row(empty, "qr", 0xFF007AFF, getString(R.string.st_fix_pair),
                                getString(R.string.relio_files_pair_detail), () -> startActivity(
                                        new Intent(this, MainActivity.class)
                                                .setAction(MainActivity.ACTION_PAIR)
                                                .putExtra("relio_nonce", RelioSetup.INSTANCE.intentNonce(this))));
                    } else {
                        ui.row(empty, "folder", 0xFF007AFF, getString(R.string.relio_files_retry), message(e), this::refresh);
                    }
                });
            }
        });
    }

    /**
     * Keep acts at once, while delete needs a second confirmation that states how many files are
     * affected; both run on the worker thread.
     */
    private void resolveFormer(int count) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.relio_files_former)
                .setMessage(R.string.relio_files_former_message)
                .setPositiveButton(R.string.relio_files_former_keep, (d, w) -> WORK.execute(() -> former(true)))
                .setNeutralButton(R.string.relio_delete, (d, w) -> new AlertDialog.Builder(this)
                        .setTitle(R.string.relio_files_former_delete_title)
                        .setMessage(getString(R.string.relio_files_former_delete_message, count))
                        .setNegativeButton(R.string.relio_cancel, null)
                        .setPositiveButton(R.string.relio_delete, (d2, w2) -> WORK.execute(() -> former(false)))
                        .show())
                .setNegativeButton(R.string.relio_cancel, null)
                .show();
    }

    private void former(boolean keep) {
        try {
            // After keeping former files, the importer is woken so it can pick up the retained
            // files.
            if (keep) { files().keepFormer(); SharedFileImports.wake(this, 0L); }
            else files().deleteFormer();
        } catch (Exception e) {
            runOnUiThread(() -> { if (!isDestroyed()) PhoneUi.alert(this, getString(R.string.share_unavailable), message(e)); });
        }
    }

    /**
     * Three known English error texts map to localized strings; any other error is shown as it was
     * stored, and an item with no error shows the preparing text.
     */
    private void showPending(LinearLayout section, final JSONObject item, final String owner) {
        String raw = item.optString("error");
        String reason = "Could not read this file.".equals(raw)
                ? getString(R.string.file_read_failure)
                : "Choose this file again.".equals(raw)
                ? getString(R.string.relio_files_choose_again)
                : "Shared storage is full or the file is too large.".equals(raw)
                ? getString(R.string.file_space_failure)
                : item.optString("error");
        final String detail = reason.isEmpty() ? getString(R.string.relio_files_preparing) : reason;
        Runnable dialog = () -> new AlertDialog.Builder(this)
                .setTitle(item.optString("name"))
                .setMessage(detail)
                .setPositiveButton(R.string.relio_files_choose_again, (d1, w1) -> {
                    // Choose again marks this item's id as the one to replace, so the picker opens
                    // for a single file and addSelected passes the id to the importer.
                    replacing = item.optString("id");
                    pick(false);
                })
                .setNeutralButton(R.string.relio_delete, (d1, w1) -> WORK.execute(() -> {
                    try { SharedFileImports.discard(this, owner, item.optString("id")); }
                    catch (Exception error) {
                        runOnUiThread(() -> {
                            if (!isDestroyed()) PhoneUi.alert(this, getString(R.string.relio_files_cannot_remove), message(error));
                        });
                    }
                }))
                .setNegativeButton(R.string.relio_cancel, null)
                .show();
        // Only items flagged as failed open the dialog; rows still in progress cannot be tapped.
        Runnable action = item.optBoolean("failed") ? dialog : null;
        ui.row(section, "clock", 0xFF5856D6, item.optString("name"), detail, action);
    }

    /**
     * Called once per direction. The check skips items whose direction does not match the flag,
     * and the header is created only when the first matching item appears, so an empty group
     * leaves no section.
     */
    private void showGroup(JSONArray items, String owner, boolean iphone, Map<String, String> gallery) {
        LinearLayout section = null;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (!"iphone".equals(item.optString("direction")) == iphone) continue;
            if (section == null) section = ui.section(getString(iphone ? R.string.relio_from_iphone : R.string.relio_files_yours));
            // Gallery save state applies only to items received from the iPhone.
            showItem(section, item, owner, iphone ? gallery.get(item.optString("id")) : null);
        }
    }

    private void showItem(LinearLayout section, final JSONObject item, final String owner, String galleryState) {
        final String name = item.optString("name");
        String mime = item.optString("mime");
        // The MIME prefix chooses the photo icon and colour for images and video, and the file
        // icon otherwise.
        boolean media = mime.startsWith("image/") || mime.startsWith("video/");
        String details = Formatter.formatFileSize(this, item.optLong("size"))
                + " · " + DateUtils.formatDateTime(this, item.optLong("createdAt"),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        // Adds a saved or failed suffix to the size and date line; any other gallery state adds
        // nothing.
        if ("saved".equals(galleryState)) details += " · " + getString(R.string.mn_saved_gallery);
        else if ("failed".equals(galleryState)) details += " · " + getString(R.string.mn_gallery_failed);
        ui.row(section, media ? "photo" : "file", media ? 0xFF5856D6 : 0xFF007AFF, name, details, () -> new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(new String[]{getString(R.string.relio_files_save_copy), getString(R.string.relio_files_remove)}, (d, which) -> {
                    String id = item.optString("id");
                    if (which == 0) {
                        // The id and owner are stored before the document creator opens, because
                        // the export happens later in onActivityResult.
                        saveId = id;
                        saveOwner = owner;
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(item.optString("mime", "application/octet-stream"))
                                .putExtra(Intent.EXTRA_TITLE, name), SAVE);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.relio_files_remove)
                                .setMessage(getString(R.string.relio_files_confirm, name))
                                .setNegativeButton(getString(R.string.relio_cancel), null)
                                .setPositiveButton(R.string.relio_delete, (dialog, confirmed) -> remove(owner, id))
                                .show();
                    }
                }).show());
    }

    /**
     * Checks again on the worker thread that the owner is still the paired one, then sends a
     * remove request to the store; failures appear as an alert.
     */
    private void remove(String owner, String id) {
        WORK.execute(() -> {
            try {
                if (!owner.equals(files().uiOwner())) throw new SharedFileStore.Failure("unpaired");
                files().getStore().request(owner, new JSONObject().put("op", "remove").put("id", id));
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) PhoneUi.alert(this, getString(R.string.relio_files_cannot_remove), message(e)); });
            }
        });
    }

    /**
     * Maps the known SharedFileStore failure codes to user messages; every other exception, and
     * any other code, falls back to the generic no-access text.
     */
    private String message(Exception e) {
        if (e instanceof SharedFileStore.Failure) {
            String code = ((SharedFileStore.Failure) e).code;
            if (code.equals("unpaired")) return getString(R.string.relio_files_pair_detail);
            if (code.equals("storage_full")) return getString(R.string.share_too_large);
            if (code.equals("not_found")) return getString(R.string.share_removed);
        }
        return getString(R.string.share_no_access);
    }

    private int dp(int value) { return PhoneUi.dp(this, value); }
}
