/*
 * Builds settings screens in code. The constructor resolves the theme colours and, for
 * edge-to-edge pages, colours the system bars. It then nests frame, scroll and body, where body is
 * a vertical column no wider than 640dp. Callers add a back button, nav bar or title, then
 * sections; each section returns a card, and the row factories fill that card through addRow,
 * which puts a divider before every row after the first. The private last field records the
 * previous block so that headings and cards get spacing based on what came before them. Rows
 * decide while measuring whether their value moves under the title, and they shrink the title so
 * its longest word fits. FilledButton and Segment repaint from the shared colours whenever their
 * state changes.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import app.tether.R;

/** Builds grouped settings pages.
 *
 *  Vocabulary:
 *    - the navigation bar, or a big bold title above the grouped cards;
 *    - "group" = one rounded surface card; "section" = a group, preceded by a
 *      small heading in the page-text tone when one is given;
 *    - "footnote" = small text under or inside a group;
 *    - "icon" = a rounded-square tile with a white glyph;
 *    - "row" = a Row: optional leading tile, then title over an optional
 *      subtitle, and a trailing value (stacking under long titles), switch,
 *      checkmark or chevron; rows after the first get a divider above them;
 *    - "segment" = a segmented control. */
public final class SettingsUi {
    /* Fixed palette colours. */
    public static final int BLUE    = 0xFF007AFF;
    public static final int INDIGO  = 0xFF5856D6;
    public static final int TEAL    = 0xFF30B0C7;
    public static final int GREEN   = 0xFF34C759;

    /**
     * Context for every view, resource and colour this class creates; each widget below is built
     * with it.
     */
    public final Activity activity;

    /* Theme colours resolved from resources. */
    public final int page;
    /**
     * Fill of every group card and the base under row highlights.
     */
    public final int surface;
    public final int label;          // primary text
    public final int secondary;      // secondary text inside cards
    /* Text that sits on the page background rather than inside a card. */
    public final int pageText;
    /* Hairline between rows. */
    public final int separatorColor;

    /** How a row behaves and how its title is coloured. */
    public enum Kind { VALUE, SWITCH, CHOICE, BUTTON, DESTRUCTIVE }

    /**
     * All colour fields are set before any view is built, because the frame, Row, FilledButton and
     * Segment read them. When edgeToEdge is false, the window bars and frame insets are left as
     * they are.
     */
    public SettingsUi(Activity activity, boolean edgeToEdge) {
        this.activity = activity;
        this.page = color(R.color.relio_bg_grouped);
        this.surface = color(R.color.relio_cell);
        this.secondary = color(R.color.relio_label_secondary);
        this.pageText = color(R.color.relio_label_page);
        this.label = color(R.color.relio_label);
        this.tertiary = color(R.color.relio_label_tertiary);
        this.separatorColor = color(R.color.relio_separator);
        this.tint = color(R.color.relio_tint);
        this.pressed = color(R.color.relio_cell_pressed);
        if (edgeToEdge) {
            PhoneUi.chrome(activity);
            /* Both system bars take the page colour. */
            activity.getWindow().setStatusBarColor(page);
            activity.getWindow().setNavigationBarColor(page);
        }
        // The scroll view has height 0 and weight 1, so it takes whatever height is left in frame.
        // This lets navBar insert a fixed-height bar at index 0 later without pushing the page off
        // the screen.
        this.frame = PhoneUi.column(activity);
        frame.setBackgroundColor(page);
        PhoneUi.bidi(frame);
        this.scroll = new ScrollView(activity);
        // Fill-viewport stretches the body to at least the visible height, so short pages still
        // cover the whole scroll area.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        /* Only edge-to-edge pages pad the frame for the system insets. */
        if (edgeToEdge) PhoneUi.insets(frame, false);
        // Only the width spec is replaced, by EXACTLY min(offered width, 640dp). On a 900dp-wide
        // window the column is measured at exactly 640dp and centred by its gravity. On a 360dp
        // phone it keeps the full 360dp. The height spec passes through untouched.
        this.body = new LinearLayout(activity) {
            /* Caps the column width at 640dp. */
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                    Math.min(MeasureSpec.getSize(width), dp(640)),
                    MeasureSpec.EXACTLY), height);
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);
        // The top padding is zero because back, title, navBar and section supply their own top
        // spacing. The 32dp at the bottom keeps the last card clear of the scroll end.
        body.setPaddingRelative(dp(16), 0, dp(16), dp(32));
        /* Centred horizontally, so a wide window shows one centred column. */
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public SettingsUi(Activity activity) { this(activity, true); }

    /**
     * Every layout size in this class goes through this conversion, so spacing follows the screen
     * density.
     */
    public int dp(float value) { return PhoneUi.dp(activity, value); }
    /**
     * Converts scale-independent pixels with the display metrics and rounds to whole pixels. It is
     * used for line heights, so they grow with the user's text size setting rather than staying
     * fixed like dp.
     */
    public int sp(float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, value, activity.getResources().getDisplayMetrics()));
    }
    /**
     * Resolved against the activity's theme, so light and dark variants come from the resource
     * qualifiers.
     */
    public int color(int id) { return activity.getColor(id); }

    /** Tile fill for a colour name; unknown names are gray. */
    public int tileColor(String name) {
        // The name must not be null, because a switch on a null String throws
        // NullPointerException. Any name not listed here, including a different capitalisation
        // such as "Red", gets the gray tile.
        switch (name) {
            case "indigo": return color(R.color.relio_indigo);
            case "teal": return color(R.color.relio_teal);
            case "pink": return color(R.color.relio_pink);
            case "green": return color(R.color.relio_green);
            case "orange": return color(R.color.relio_orange);
            case "red": return color(R.color.relio_red);
            case "blue": return color(R.color.relio_blue);
            default: return color(R.color.relio_gray);
        }
    }

    /** Adds a circular back button at the top of the body. */
    public void back(String description, Runnable tap) {
        // The button is added at the current end of body, so it appears at the top only when
        // called before any other content. Its 44dp square matches the size backButton's padding
        // is worked out for.
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(44), dp(44));
        size.topMargin = dp(4);
        body.addView(backButton(description, tap), size);
    }

    public ImageView backButton(String description, Runnable tap) {
        ImageView view = new ImageView(activity);
        /* Filled circle; light mode adds a thin outline. */
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color(R.color.relio_back_fill));
        // The stroke is at least one pixel, even on screens where half a dp converts to zero.
        if (!PhoneUi.dark(activity))
            circle.setStroke(Math.max(1, dp(0.5f)), color(R.color.relio_back_outline));
        view.setBackground(circle);
        // mutate() gives this view its own drawable state, so tinting the chevron here does not
        // recolour other uses of the same resource, such as the row chevrons tinted tertiary.
        android.graphics.drawable.Drawable arrow =
            activity.getDrawable(R.drawable.relio_settings_chevron).mutate();
        arrow.setTint(color(R.color.relio_back_glyph));
        view.setImageDrawable(arrow);
        /* The chevron mirrored to point back. */
        view.setRotationY(180);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // An 11dp inset on each side of a 44dp view leaves a 22dp area for the arrow.
        int pad = dp(11);
        view.setPadding(pad, pad, pad, pad);
        view.setContentDescription(description);
        // tap must not be null; the listener calls it on every click without checking.
        view.setOnClickListener(v -> tap.run());
        return view;
    }

    /**
     * Builds a bar 54dp tall and inserts it at index 0 of frame, above the scroll view, so it
     * stays fixed while the body scrolls. It sets last to TITLE, so the first section below gets
     * the small gap used after titles. When back is null no button is added, but the title keeps
     * its symmetric padding. The returned view lets callers change the title later.
     */
    public TextView navBar(String title, Runnable back) {
        FrameLayout bar = new FrameLayout(activity);
        TextView view = PhoneUi.label(activity, title, 17, false);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setTextColor(label);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        /* Keep the centred title clear of the 44dp side buttons. */
        view.setPadding(dp(68), 0, dp(68), 0);
        view.setAccessibilityHeading(true);
        bar.addView(view, new FrameLayout.LayoutParams(-1, -1));
        if (back != null) {
            ImageView glyph = backButton(activity.getString(R.string.st_back), back);
            FrameLayout.LayoutParams size =
                new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START | Gravity.CENTER_VERTICAL);
            size.setMarginStart(dp(16));
            bar.addView(glyph, size);
        }
        // Index 0 puts the bar before the scroll view in the frame column, so it sits above the
        // scrolling content.
        frame.addView(bar, 0, new LinearLayout.LayoutParams(-1, dp(54)));
        last = Last.TITLE;
        return view;
    }

    /** Large bold page title at the top of the body. */
    public TextView title(String title) {
        TextView view = PhoneUi.label(activity, title, 34, true);
        view.setTextColor(label);
        view.setPaddingRelative(0, dp(4), dp(2), dp(4));
        view.setAccessibilityHeading(true);
        body.addView(view);
        last = Last.TITLE;
        return view;
    }

    /* -- grouped content --------------------------------------------------------
     * Gaps between blocks depend on what was added before. */
    private enum Last { NONE, TITLE, GROUP, FOOTER, HEADER }
    private Last last = Last.NONE;

    /** A group card, preceded by a small heading when one is given. */
    public LinearLayout section(String heading) {
        // With a null or empty heading, no heading view is added and last is left alone. The
        // card's margin then depends on whatever came before.
        if (heading != null && !heading.isEmpty()) {
            TextView title = PhoneUi.label(activity, heading, 17, false);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setTextColor(pageText);
            title.setPaddingRelative(dp(20), 0, dp(20), dp(9));
            title.setGravity(Gravity.BOTTOM | Gravity.START);
            title.setMinHeight(dp(38));
            title.setAccessibilityHeading(true);
            LinearLayout.LayoutParams titleLp =
                new LinearLayout.LayoutParams(-1, -2);
            // Heading margins: 25dp after a card, 14dp after a body footnote, 4dp after a title,
            // and 0 when nothing came first. Once the heading is added, last is HEADER, so the
            // card below it gets a top margin of 0 and sits directly under its heading.
            titleLp.topMargin = dp(last == Last.GROUP ? 25
                : last == Last.FOOTER ? 14 : last == Last.TITLE ? 4 : 0);
            body.addView(title, titleLp);
            last = Last.HEADER;
        }
        LinearLayout card = group();
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        // Card margins without a heading: 35dp after another card, 26dp after a footnote, 5dp
        // after a title, and 0 otherwise. For example, two untitled sections in a row are 35dp
        // apart.
        cardLp.topMargin = dp(last == Last.GROUP ? 35 : last == Last.FOOTER ? 26 : last == Last.TITLE ? 5 : 0);
        body.addView(card, cardLp);
        last = Last.GROUP;
        return card;
    }

    /** Clears the body for a rebuild. */
    public void restart() {
        body.removeAllViews();
        last = Last.NONE;
    }

    /**
     * For callers that add their own view to body. The next section is then spaced as if it
     * followed a card: 25dp before a heading, or 35dp before an untitled card.
     */
    public void afterGroup() { last = Last.GROUP; }

    /** An empty rounded card. */
    public LinearLayout group() {
        LinearLayout card = PhoneUi.column(activity);
        card.setBackground(PhoneUi.shape(surface, 26, activity));
        card.setClipToOutline(true);   // row highlights clip to the rounded corners
        return card;
    }

    /** Small note text; placed on the body it takes the page tone and counts as a footer. */
    /** A phone number field for a section: phone keys, one line, left to right, on the section's own background. */
    public EditText numberField(String hint) {
        // The phone input class brings up the dial-pad keyboard. Forcing left-to-right direction
        // keeps digits and a leading plus in order in right-to-left locales. A null background
        // removes the underline, so the field blends into the card it is put in. The caller adds
        // the field.
        EditText e = new EditText(activity);
        e.setInputType(InputType.TYPE_CLASS_PHONE);
        e.setSingleLine();
        e.setHint(hint);
        e.setTextDirection(View.TEXT_DIRECTION_LTR);
        e.setTextSize(17f);
        e.setBackground(null);
        e.setTextColor(label);
        e.setHintTextColor(secondary);
        e.setPaddingRelative(dp(20f), dp(14f), dp(20f), dp(14f));
        return e;
    }

    /**
     * Placement is detected by identity against body. On the page, the note takes pageText, 5dp
     * above and none below, and sets last to FOOTER, so a following heading is 14dp away and an
     * untitled card 26dp. Inside a card, the note takes secondary colour with 10dp above and
     * below, and last is unchanged.
     */
    public TextView footnote(LinearLayout into, String text) {
        TextView view = PhoneUi.label(activity, text, 13, false);
        view.setTextColor(into == body ? pageText : secondary);
        // A 20sp line height on 13sp text spaces multi-line notes evenly and scales with the font
        // setting.
        view.setLineHeight(sp(20));
        view.setPaddingRelative(dp(20), dp(into == body ? 5 : 10), dp(20), dp(into == body ? 0 : 10));
        into.addView(view);
        if (into == body) last = Last.FOOTER;
        return view;
    }

    /** Rounded-square tile with a white glyph. */
    public ImageView tileIcon(String symbolName, int fill) {
        ImageView view = new ImageView(activity);
        view.setBackground(PhoneUi.shape(fill, 7, activity));
        view.setImageDrawable(symbol(symbolName, Color.WHITE));
        int pad = dp(5.5f);
        view.setPadding(pad, pad, pad, pad);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /* Same as tileIcon; the size is not used. */
    public ImageView icon(String symbolName, int fill, int size) { return tileIcon(symbolName, fill); }

    /** A tinted glyph by name; unknown names fall back to PhoneUi.Glyph. */
    public android.graphics.drawable.Drawable symbol(String name, int tint) {
        int id;
        switch (name) {
            case "globe":          id = R.drawable.relio_settings_globe;          break;
            case "bell":           id = R.drawable.relio_settings_bell;           break;
            case "handset":        id = R.drawable.relio_settings_handset;        break;
            case "checkmark":      id = R.drawable.relio_settings_check;          break;
            case "bubble":         id = R.drawable.relio_phone_bubble;            break;
            case "waveform":       id = R.drawable.relio_settings_waveform;       break;
            case "play":           id = R.drawable.relio_settings_play;           break;
            case "iphone":         id = R.drawable.relio_settings_iphone;         break;
            case "android":        id = R.drawable.relio_settings_android_phone;  break;
            case "wifi":           id = R.drawable.relio_settings_wifi;           break;
            case "chevron":        id = R.drawable.relio_settings_chevron;        break;
            case "lock":           id = R.drawable.relio_settings_lock;           break;
            case "folder":         id = R.drawable.relio_settings_folder;         break;
            case "number":         id = R.drawable.relio_settings_number;         break;
            case "person":         id = R.drawable.relio_settings_person;         break;
            case "eye":            id = R.drawable.relio_settings_eye;            break;
            case "book":           id = R.drawable.relio_settings_book;           break;
            case "seal":           id = R.drawable.relio_settings_seal;           break;
            case "info":           id = R.drawable.relio_phone_info;              break;
            case "record":         id = R.drawable.relio_settings_record;         break;
            case "help":           id = R.drawable.relio_settings_help;           break;
            case "send":           id = R.drawable.relio_settings_send;           break;
            case "mic":            id = R.drawable.relio_hold_speak;              break;
            case "ear":            id = R.drawable.relio_hold_listen;             break;
            case "device":         id = R.drawable.relio_settings_device;         break;
            case "hand":           id = R.drawable.relio_settings_hand;           break;
            case "edit":           id = R.drawable.relio_settings_edit;           break;
            case "photo":          id = R.drawable.relio_file_photo;              break;
            case "file":           id = R.drawable.relio_file_document;           break;
            case "tray":           id = R.drawable.relio_file_tray;               break;
            case "bluetooth":      id = R.drawable.relio_settings_bluetooth;      break;
            case "antenna":        id = R.drawable.relio_settings_antenna;        break;
            case "gears":          id = R.drawable.relio_settings_gears;          break;
            case "battery":        id = R.drawable.relio_settings_battery;        break;
            case "power":          id = R.drawable.relio_settings_power;          break;
            case "plus_circle":    id = R.drawable.relio_settings_plus_circle;    break;
            case "route":          id = R.drawable.relio_settings_route;          break;
            case "qr":             id = R.drawable.relio_settings_qr;             break;
            case "tab_settings":   id = R.drawable.relio_tab_settings;            break;
            case "tab_keypad":     id = R.drawable.relio_tab_keypad;              break;
            case "tab_contacts":   id = R.drawable.relio_tab_contacts;            break;
            case "tab_messages":   id = R.drawable.relio_tab_messages;            break;
            case "tab_calls":      id = R.drawable.relio_tab_calls;               break;
            case "status_exclaim":       id = R.drawable.relio_status_exclaim;        break;
            case "status_octagon":       id = R.drawable.relio_status_octagon;        break;
            case "status_triangle":      id = R.drawable.relio_status_triangle;       break;
            case "status_nosign":        id = R.drawable.relio_status_nosign;         break;
            case "status_question":      id = R.drawable.relio_status_question;       break;
            case "status_check":         id = R.drawable.relio_status_check;          break;
            case "status_check_outline": id = R.drawable.relio_status_check_outline;  break;
            case "status_phone_down":    id = R.drawable.relio_status_phone_down;     break;
            default: return new PhoneUi.Glyph(name, tint);
        }
        // mutate() keeps this tint from reaching other users of the same drawable resource, such
        // as the white tile glyph and the tint-coloured checkmark built from one resource.
        android.graphics.drawable.Drawable d = activity.getDrawable(id).mutate();
        d.setTint(tint);
        return d;
    }

    /** Red unread count pill with white digits. */
    public TextView badge(int count) {
        // Formatting with the default locale renders the count in that locale's digits, the same
        // way Row.badge updates it later.
        TextView view = PhoneUi.label(activity, String.format(Locale.getDefault(), "%d", count), 15, false);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        // A 22dp minimum in both directions keeps a one-digit count compact, and the 6dp side
        // padding lets longer counts widen.
        view.setMinWidth(dp(22));
        view.setMinHeight(dp(22));
        view.setPadding(dp(6), 0, dp(6), 0);
        view.setBackground(PhoneUi.shape(color(R.color.relio_red), 11, activity));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /* -- rows -------------------------------------------------------------------
     * Every row after the first in a group gets a hairline divider above it;
     * tidyDividers hides the ones that no longer separate two visible rows. */

    public Row row(LinearLayout into, String symbolName, int tile, String title, String value, Runnable tap) {
        // The text goes into the subtitle line under the title, not into the trailing value slot,
        // so this behaves exactly like subtitleRow. A chevron appears only when tap is not null.
        Row cell = new Row(Kind.VALUE, symbolName, tile, title, tap);
        cell.subtitle(value);
        return addRow(into, cell);
    }

    /**
     * onChange becomes the row's click action and the switch itself is not clickable. The switch
     * therefore changes only if onChange calls checked on the row.
     */
    public Row toggle(LinearLayout into, String symbolName, int tile, String title, String detail, Runnable onChange) {
        Row cell = new Row(Kind.SWITCH, symbolName, tile, title, onChange);
        cell.subtitle(detail);
        return addRow(into, cell);
    }

    /** A row with a trailing value and, when tappable, a chevron. */
    public Row valueRow(LinearLayout into, String symbolName, int tile, String title, String value, Runnable tap) {
        // The value is set before the row is attached; whether it stays trailing or stacks under
        // the title is decided in the row's first measure pass.
        Row cell = new Row(Kind.VALUE, symbolName, tile, title, tap);
        cell.value(value);
        return addRow(into, cell);
    }

    /** A value row without a tile. */
    public Row valueRow(LinearLayout into, String title, String value, Runnable tap) {
        return valueRow(into, null, 0, title, value, tap);
    }

    /** A row with a second line under the title. */
    public Row subtitleRow(LinearLayout into, String symbolName, int tile, String title, String detail, Runnable tap) {
        Row cell = new Row(Kind.VALUE, symbolName, tile, title, tap);
        cell.subtitle(detail);
        return addRow(into, cell);
    }

    public Row switchRow(LinearLayout into, String symbolName, int tile, String title, boolean checked, Consumer<Boolean> change) {
        // The one-element array lets the click lambda reach the row, which does not exist yet when
        // the lambda is built. A tap reads the switch, flips it, then reports the new state. For
        // example, from checked, a tap turns the switch off and calls change.accept(false). The
        // initial checked call does not invoke change.
        Row[] held = new Row[1];
        Row cell = new Row(Kind.SWITCH, symbolName, tile, title, () -> {
            boolean next = !held[0].isChecked();
            held[0].checked(next);
            change.accept(next);
        });
        held[0] = cell;
        cell.checked(checked);
        return addRow(into, cell);
    }

    /** A row showing a checkmark while selected. */
    public Row choiceRow(LinearLayout into, String title, boolean selected, Runnable tap) {
        // The checkmark space is kept even while unselected, so titles in a list of choices stay
        // aligned.
        Row cell = new Row(Kind.CHOICE, null, 0, title, tap);
        cell.selected(selected);
        return addRow(into, cell);
    }

    /** A tinted text row that runs an action. */
    public Row textButtonRow(LinearLayout into, String title, Runnable tap) {
        return addRow(into, new Row(Kind.BUTTON, null, 0, title, tap));
    }

    /** A red text row that runs an action. */
    public Row destructiveRow(LinearLayout into, String title, Runnable tap) {
        return addRow(into, new Row(Kind.DESTRUCTIVE, null, 0, title, tap));
    }

    /**
     * Any existing child counts, so the first row in a card gets no divider, but a row added after
     * a footnote inside the card does. The divider is a 1dp line. Its 60dp start margin with a
     * tile is 18dp row padding plus the 28dp tile plus its 14dp gap, so the line starts under the
     * title text. Without a tile, 20dp matches the row's start padding.
     */
    private Row addRow(LinearLayout into, Row row) {
        if (into.getChildCount() > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(separatorColor);
            LinearLayout.LayoutParams hair = new LinearLayout.LayoutParams(-1, dp(1));
            /* Inset past the tile column when the row carries one. */
            hair.setMarginStart(dp(row.tile != null ? 60 : 20));
            hair.setMarginEnd(dp(20));
            into.addView(divider, hair);
            // The row keeps its divider so that visible() and tidyDividers can show or hide it
            // together with the row.
            row.divider = divider;
        }
        into.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /** Shows a row's divider only when the row is visible and a visible
        non-divider child comes before it; call after the group is built. */
    public void tidyDividers(LinearLayout into) {
        boolean above = false;
        for (int i = 0; i < into.getChildCount(); i++) {
            View viewAbove = into.getChildAt(i);
            View next = i + 1 < into.getChildCount() ? into.getChildAt(i + 1) : null;
            if (next instanceof Row && ((Row) next).divider == viewAbove) {
                viewAbove.setVisibility(above && next.getVisibility() == View.VISIBLE
                    ? View.VISIBLE : View.GONE);
            } else if (viewAbove.getVisibility() == View.VISIBLE) {
                above = true;
            }
        }
    }

    /**
     * Each call builds a new drawable, because one drawable instance tracks the state of one view.
     * The empty state set matches everything, so it must come after the pressed state to act only
     * as the fallback.
     */
    private android.graphics.drawable.Drawable highlight() {
        /* Pressed wash that fades out over 250ms. */
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        drawable.setExitFadeDuration(250);
        return drawable;
    }

    /** Whether the font scale is at least 1.6. */
    public static boolean largeText(Context context) {
        // For example, a font scale of 1.5 gives false and 1.6 gives true.
        return context.getResources().getConfiguration().fontScale >= 1.6f;
    }

    /** Minimum row height in dp. */
    public int rowHeight = 55;

    /** A footnote ending in the learn-more link; tapping it runs tap. */
    public TextView footnoteMore(LinearLayout into, String caption, Runnable tap) {
        // Placement and spacing follow footnote, including setting last to FOOTER when into is
        // body. The whole note, not just the link words, is the tap target. The 48dp minimum
        // height gives it a usable touch size. The delegate reports it as a Button to screen
        // readers. tap must not be null.
        TextView view = footnote(into, caption);
        moreText(view, caption);
        view.setMinHeight(dp(48));
        view.setOnClickListener(v -> tap.run());
        view.setFocusable(true);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Button.class.getName());
            }
        });
        return view;
    }

    /** Sets the caption followed by the learn-more text in the tint colour. */
    public void moreText(TextView view, String caption) {
        // A null or empty caption yields the link text alone, with no leading space. The colour
        // span always covers the last link.length() characters. With caption "Calls use data" and
        // link "Learn more", the text is 25 characters long and characters 15 to 25 get the tint.
        String link = activity.getString(R.string.rd_learn_more);
        android.text.SpannableStringBuilder text =
            new android.text.SpannableStringBuilder(caption != null && !caption.isEmpty()
                ? caption + " " + link : link);
        text.setSpan(new android.text.style.ForegroundColorSpan(tint),
            text.length() - link.length(), text.length(),
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // TextUtils.equals compares characters only, so setText, and the relayout it causes, is
        // skipped when the visible text is already the same.
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    /** A segmented control; onChange gets the newly selected index. */
    public Segment segment(String[] options, int selected, IntConsumer onChange) {
        // The control is returned unattached; the caller places it. Setting the initial index does
        // not call onChange.
        return new Segment(options, selected, onChange);
    }

    /** Body-sized text block. */
    public TextView paragraph(LinearLayout into, String text) {
        // Start alignment follows the layout direction. A 24sp line height on 17sp text gives long
        // passages room and grows with the font setting.
        TextView view = PhoneUi.label(activity, text, 17, false);
        view.setTextColor(label);
        view.setPaddingRelative(dp(20), dp(14), dp(20), dp(14));
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setLineHeight(sp(24));
        into.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Static form for callers that have a Context but no SettingsUi instance.
     */
    static int dp(Context context, float value) { return PhoneUi.dp(context, value); }

    /** Whether a row's value moves under its title. */
    public static boolean stacks(float fontScale, float available, float taken, float titleMeasured, float longestWord, int titleLines, float valueWidth, int valueLength) {
        // Returns false when the value is shorter than two characters, when the width is unknown,
        // or when title, value and the other items fit on one line. Otherwise the value stacks if
        // the font scale is at least 1.3, the longest title word cannot fit beside the value, or
        // the title would need more than two lines there. Example: available 300, taken 80, title
        // 200, value 60 overflows (340 > 300). At scale 1.0 with longest word 90 (at most 160) and
        // two lines, the value stays trailing.
        if (valueLength < 2 || available <= 0 || titleMeasured + valueWidth + taken <= available) return false;
        return fontScale >= 1.3f || longestWord > available - taken - valueWidth || titleLines > 2;
    }

    /** How many lines the words take when wrapped at maxWidth; words wider than a line split. */
    public static int lines(float[] widths, float space, float maxWidth) {
        // A width of zero or less returns Integer.MAX_VALUE, which counts as more than two lines
        // in stacks. An empty array gives 1.
        if (maxWidth <= 0) return Integer.MAX_VALUE;
        int lines = 1;
        float line = 0;
        for (float width : widths) {
            if (line > 0 && line + space + width > maxWidth) { lines++; line = 0; }
            line += (line > 0 ? space : 0) + width;
            // A word wider than a line uses more lines. A 250-wide word at max 100 adds two lines,
            // leaving 50 on the third, which later words continue.
            while (line > maxWidth) { lines++; line -= maxWidth; }
        }
        return lines;
    }

    /** Shrink factor that makes the longest word fit, never below 0.6. */
    public static float wordScale(float available, float longestWord) {
        // Returns 1 when nothing overflows or the width is unknown. With 150 available and a
        // 200-wide word, the scale is 0.75. A 400-wide word would need 0.375 and is clamped to
        // 0.6, so the word then still overflows.
        return available <= 0 || longestWord <= available ? 1 : Math.max(0.6f, available / longestWord);
    }

    /* Widest word, splitting at whitespace, hyphens, slashes, zero-width spaces and CJK characters. */
    private static float longestWord(android.graphics.Paint paint, String text) {
        float longest = 0;
        // Every delimiter run is removed, so a title made only of CJK characters or punctuation
        // yields 0 and is never shrunk. The empty-word check skips the empty first element that
        // split returns when the text starts with a delimiter.
        for (String word : text.split("[\\s\\-/\u200b\u4e00-\u9fff\u3000-\u303f\uff00-\uffef]+"))
            if (!word.isEmpty()) longest = Math.max(longest, paint.measureText(word));
        return longest;
    }

    /** Whether the font scale is at least 1.3. */
    public static boolean tileRows(Context context) {
        // Uses the same 1.3 threshold at which stacks moves an overflowing value under its title.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public FilledButton filledButton(String title, Runnable action) {
        // The button is returned unattached; the caller adds it to a layout.
        return new FilledButton(title, action);
    }

    /** A borderless text button. */
    public TextView textButton(String titleText, int tintColor, Runnable action) {
        // The subclass reports the view as a Button to accessibility services while keeping plain
        // text styling.
        TextView view = new TextView(activity) {
            /* Announced as a button. */
            @Override public CharSequence getAccessibilityClassName() {
                return android.widget.Button.class.getName();
            }
        };
        view.setText(titleText);
        view.setTextSize(17);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setTextColor(tintColor);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        int pad = dp(4);
        view.setPaddingRelative(dp(16), pad, dp(16), pad);
        // A null content layer leaves the button transparent until pressed. The black rounded mask
        // only limits where the pressed ripple is drawn; its own colour never shows.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(pressed), null,
            PhoneUi.shape(Color.BLACK, 24, activity)));
        view.setFocusable(true);
        // Taps run the action only while the view is enabled; action must not be null.
        view.setOnClickListener(v -> { if (view.isEnabled()) action.run(); });
        return view;
    }

    /** A filled capsule button with an optional spinner. */
    public final class FilledButton extends LinearLayout {
        private final TextView label;
        private final android.widget.ProgressBar spinner;
        private boolean tintedLook, busy;

        FilledButton(String title, Runnable action) {
            super(activity);
            setGravity(Gravity.CENTER);
            setMinimumHeight(dp(50));
            setPaddingRelative(dp(20), dp(8), dp(20), dp(8));
            // The spinner comes before the label. While GONE it takes no space, so the idle label
            // stays centred; when shown, the label shifts over by its 18dp plus 10dp margin.
            spinner = new android.widget.ProgressBar(activity, null,
                android.R.attr.progressBarStyleSmall);
            spinner.setVisibility(View.GONE);
            LinearLayout.LayoutParams sparam = new LinearLayout.LayoutParams(dp(18), dp(18));
            sparam.setMarginEnd(dp(10));
            addView(spinner, sparam);
            label = PhoneUi.label(activity, title, 17, false);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setGravity(Gravity.CENTER);
            /* The button itself speaks the label. */
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label, new LinearLayout.LayoutParams(-2, -2));
            setFocusable(true);
            // A busy or disabled button swallows taps without running the action.
            setOnClickListener(v -> { if (isEnabled() && !busy) action.run(); });
            // The first draw must come after label and spinner exist, because draw recolours both.
            draw();
        }

        public void title(String title) {
            // Text is set only when it differs, which avoids a relayout on every refresh.
            if (!TextUtils.equals(label.getText(), title)) label.setText(title);
        }
        public CharSequence title() { return label.getText(); }
        /** Shows the spinner and ignores taps while busy. */
        public void busy(boolean waiting) {
            // Busy changes only the spinner and tap gating; draw is called so the spinner takes
            // the current foreground colour.
            if (busy == waiting) return;
            busy = waiting;
            spinner.setVisibility(waiting ? View.VISIBLE : View.GONE);
            draw();
        }

        public void tinted(boolean tinted) {
            if (tintedLook == tinted) return;
            tintedLook = tinted;
            draw();
        }

        /**
         * Skipping unchanged states avoids rebuilding the ripple background on repeated calls.
         */
        @Override public void setEnabled(boolean enabled) {
            if (isEnabled() == enabled) return;
            super.setEnabled(enabled);
            draw();
        }

        /**
         * Three looks. Disabled uses the off fill with secondary text. Tinted keeps the tint's RGB
         * at alpha 0x26 (38 of 255, about 15%); for example, a tint of 0xFF007AFF becomes
         * 0x26007AFF with tint-coloured text. Otherwise the fill is solid tint with white text.
         * The ripple is black at 20% alpha over solid fills and the pressed wash on tinted or
         * disabled fills. The mask uses the same radius as the fill.
         */
        private void draw() {
            boolean on = isEnabled();
            int fill, foreground;
            if (!on) {
                fill = color(R.color.relio_button_off);
                foreground = secondary;
            } else if (tintedLook) {
                fill = (tint & 0x00FFFFFF) | 0x26000000;
                foreground = tint;
            } else {
                fill = tint;
                foreground = 0xFFFFFFFF;
            }
            label.setTextColor(foreground);
            /* Spinner ink matches the label on whatever fill is live. */
            spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(foreground));
            android.graphics.drawable.GradientDrawable mask =
                PhoneUi.shape(Color.BLACK, 25, activity);
            setBackground(new RippleDrawable(ColorStateList.valueOf(
                tintedLook || !on ? pressed : 0x33000000), PhoneUi.shape(fill, 25, activity), mask));
        }

        /**
         * Reported as a Button, so screen readers announce it as one even though it is a
         * LinearLayout.
         */
        @Override public CharSequence getAccessibilityClassName() {
            return android.widget.Button.class.getName();
        }
        /**
         * The label is hidden from accessibility, so its text is copied here as the button's
         * description.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setContentDescription(label.getText());
            info.setEnabled(isEnabled());
        }
    }

    /**
     * These colours are assigned in the constructor and read by Row, Segment and FilledButton.
     */
    public final int tertiary;           // disabled segments, chevrons
    public final int tint;               // links, checkmarks, filled buttons
    public final int pressed;            // pressed wash

    /**
     * frame is the outermost view: an optional nav bar at index 0, then the scroll view, which
     * holds body. Content goes into body.
     */
    public final LinearLayout frame;
    public final ScrollView scroll;
    public final LinearLayout body;

    /**
     * Cells share the width equally through weight 1, and each is at least 48dp tall. The track's
     * 6dp top and bottom inset makes the visible track shorter than the touch area. The selected
     * index is not checked; an out-of-range value highlights no cell.
     */
    public final class Segment extends LinearLayout {
        private final boolean[] off;
        private final TextView[] parts;
        private int selected;

        Segment(String[] options, int selected, IntConsumer onChange) {
            super(activity);
            this.selected = selected;
            parts = new TextView[options.length];
            off = new boolean[options.length];
            android.graphics.drawable.GradientDrawable track =
                PhoneUi.shape(color(R.color.relio_segment_track), 10, activity);
            setBackground(new android.graphics.drawable.InsetDrawable(track, 0, dp(6), 0, dp(6)));
            setPadding(dp(2), 0, dp(2), 0);
            for (int i = 0; i < options.length; i++) {
                TextView cell = PhoneUi.label(activity, options[i], 15, false);
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight(dp(48));
                cell.setFocusable(true);
                int at = i;
                // Taps on disabled cells or the current cell do nothing. The selection is updated
                // before the haptic tick and the callback, so selected() already returns the new
                // index inside onChange.
                cell.setOnClickListener(v -> {
                    if (!off[at] && this.selected != at) {
                        select(at);
                        performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                        onChange.accept(at);
                    }
                });
                // Each cell is announced as a checkable radio button, and its checked and enabled
                // states are read live from the segment when the node is built.
                cell.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(
                            View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(android.widget.RadioButton.class.getName());
                        info.setCheckable(true);
                        info.setChecked(Segment.this.selected == at);
                        info.setEnabled(!Segment.this.off[at]);
                    }
                });
                parts[i] = cell;
                addView(cell, new LinearLayout.LayoutParams(0, -1, 1f));
            }
            draw();
        }

        /**
         * Programmatic selection never calls onChange.
         */
        public void select(int index) {
            if (selected == index) return;
            selected = index;
            draw();
        }

        public int selected() { return selected; }

        /**
         * off holds the inverse of on. An index outside the options throws
         * ArrayIndexOutOfBoundsException from the array access.
         */
        public void enabled(int index, boolean on) {
            if (off[index] == !on) return;
            off[index] = !on;
            draw();
        }

        /**
         * Each pass gives the selected cell a fresh inset pill and clears the others. Padding is
         * reset afterwards on every cell because setting a background that has padding, as an
         * InsetDrawable does, replaces the view's padding. Without the reset, the selected cell's
         * text would shift.
         */
        private void draw() {
            for (int i = 0; i < parts.length; i++) {
                boolean on = i == selected;
                parts[i].setTypeface(Typeface.create(
                    on ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
                parts[i].setTextColor(off[i] ? tertiary : label);
                if (on) {
                    android.graphics.drawable.GradientDrawable pill =
                        PhoneUi.shape(color(R.color.relio_segment_pill), 8, activity);
                    parts[i].setBackground(new android.graphics.drawable.InsetDrawable(
                        pill, dp(2), dp(8), dp(2), dp(8)));
                } else {
                    parts[i].setBackground(null);
                }
                parts[i].setPadding(dp(10), dp(12), dp(10), dp(12));
            }
        }
    }

    /**
     * A horizontal row: optional tile, then a weighted column with the title, the stacked value
     * and the detail, then a trailing group holding an optional badge, the value, a spinner, and
     * either a switch or an accessory. Its divider lives in the parent group, not in the row.
     */
    public final class Row extends LinearLayout {
        public final Kind kind;
        private final TextView titleView;
        private final TextView detailView;
        final ImageView tile;
        private final LinearLayout trailing;
        private final RelioSwitch toggle;
        private final ImageView accessory;   // chevron / checkmark depending on kind
        private final TextView valueView;    // trailing value
        private final TextView belowView;    // the value when stacked under the title
        private final ProgressBar spinner;   // busy indicator
        private final Runnable action;
        private View divider;
        private TextView badgeView;          // unread count
        private float titleSize;    // title size before any shrinking
        private CharSequence valueText;
        private boolean stacked;    // value shown under the title
        private boolean selectedChoice;
        private CharSequence spokenText;

        /**
         * The start padding is 18dp with a tile and 20dp without; the end padding is 18dp for
         * switches and 20dp otherwise. The accessory view exists for every non-switch kind but is
         * attached only for CHOICE rows and tappable VALUE rows; taken() relies on that.
         */
        Row(Kind kind, String symbolName, int fill, String title, Runnable action) {
            super(activity);
            this.kind = kind;
            this.action = action;
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(rowHeight));
            setPaddingRelative(dp(symbolName == null ? 20 : 18), dp(8),
                dp(kind == Kind.SWITCH ? 18 : 20), dp(8));
            // The row is read as one unit, so its children are not focused one by one by screen
            // readers.
            setScreenReaderFocusable(true);
            if (symbolName != null) {
                this.tile = tileIcon(symbolName, fill);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(dp(28), dp(28));
                tlp.setMarginEnd(dp(14));
                addView(this.tile, tlp);
            } else this.tile = null;

            LinearLayout column = PhoneUi.column(activity);
            addView(column, new LinearLayout.LayoutParams(0, -2, 1f));
            titleView = PhoneUi.label(activity, title, 17, false);
            // BUTTON titles take the tint and DESTRUCTIVE titles red; every other kind uses the
            // primary label colour.
            titleView.setTextColor(kind == Kind.BUTTON
                ? tint : kind == Kind.DESTRUCTIVE ? color(R.color.relio_red) : label);
            /* Start-aligned in the layout direction. */
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            column.addView(titleView);
            // belowView mirrors valueText and is shown only while the row is stacked. It uses the
            // same 17sp size as the trailing value.
            belowView = PhoneUi.label(activity, "", 17, false);
            belowView.setTextColor(secondary);
            belowView.setPadding(0, dp(2), 0, 0);
            belowView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            belowView.setVisibility(View.GONE);
            column.addView(belowView);
            detailView = PhoneUi.label(activity, "", 15, false);
            detailView.setTextColor(secondary);
            detailView.setPadding(0, dp(2), 0, 0);
            detailView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            detailView.setVisibility(View.GONE);
            column.addView(detailView);

            trailing = PhoneUi.row(activity);
            LinearLayout.LayoutParams trailingParam =
                new LinearLayout.LayoutParams(-2, -2);
            trailingParam.setMarginStart(dp(8));
            addView(trailing, trailingParam);
            valueView = PhoneUi.label(activity, "", 17, false);
            valueView.setTextColor(secondary);
            // A trailing value can wrap to two lines before it is cut off with an ellipsis.
            valueView.setMaxLines(2);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            valueView.setVisibility(View.GONE);
            trailing.addView(valueView, new LinearLayout.LayoutParams(-2, -2));

            spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(secondary));
            spinner.setVisibility(View.GONE);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(18), dp(18));
            slp.setMarginStart(dp(8));
            trailing.addView(spinner, slp);

            if (kind == Kind.SWITCH) {
                toggle = new RelioSwitch(activity);
                /* The row speaks and clicks for its switch. */
                toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // The switch ignores touches, so every tap reaches the row's listener and the
                // row's action decides the new state.
                toggle.setClickable(false);
                LinearLayout.LayoutParams tplp = new LinearLayout.LayoutParams(
                    dp(63), dp(28));
                tplp.setMarginStart(dp(8));
                trailing.addView(toggle, tplp);
                accessory = null;
            } else {
                toggle = null;
                accessory = new ImageView(activity);
                accessory.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                if (kind == Kind.CHOICE) {
                    /* Checkmark, shown only while selected. */
                    accessory.setImageDrawable(symbol("checkmark", tint));
                    LinearLayout.LayoutParams checkParam =
                        new LinearLayout.LayoutParams(dp(20), dp(20));
                    checkParam.setMarginStart(dp(8));
                    trailing.addView(accessory, checkParam);
                    // INVISIBLE rather than GONE keeps the 20dp space reserved, so the title width
                    // does not change when the selection moves.
                    accessory.setVisibility(View.INVISIBLE);
                } else if (kind == Kind.VALUE && action != null) {
                    accessory.setImageDrawable(symbol("chevron", tertiary));
                    LinearLayout.LayoutParams accessoryParam =
                        new LinearLayout.LayoutParams(dp(14), dp(18));
                    accessoryParam.setMarginStart(dp(6));
                    accessoryParam.setMarginEnd(dp(-2));
                    trailing.addView(accessory, accessoryParam);
                }
            }

            // Rows without an action get no listener, focus or highlight, and opens cannot turn
            // them on later because it returns early for a null action.
            if (action != null) {
                setOnClickListener(v -> { if (isEnabled()) action.run(); });
                setFocusable(true);
                setBackground(highlight());
            }
        }

        /** Tags the row with a coach target key. */
        public Row target(String caption) {
            // The caption is stored under the relio_coach_target tag; the method returns the row
            // so calls can be chained.
            setTag(R.id.relio_coach_target, caption);
            return this;
        }

        /** Changes the title and remeasures. */
        public void title(String text) {
            // requestLayout is needed because stacking and title shrinking are decided only in
            // onMeasure.
            if (!TextUtils.equals(titleView.getText(), text)) { titleView.setText(text); requestLayout(); }
        }

        /** Text read by screen readers in place of the title and detail. */
        public Row spoken(CharSequence line) { spokenText = line; return this; }

        public Row subtitle(String text) {
            // A null or empty text hides the detail line; earlier text stays in the hidden view
            // until a non-empty text replaces it.
            boolean alive = text != null && !text.isEmpty();
            detailView.setVisibility(alive ? VISIBLE : GONE);
            if (alive && !TextUtils.equals(detailView.getText(), text))
                detailView.setText(text);
            return this;
        }

        public void detail(String text) { subtitle(text); }

        public Row value(CharSequence text) {
            // An empty value is stored as null, which hides both value views. The hidden views
            // keep their old text, so showing the same value again skips setText. A relayout is
            // requested only when the stored value actually changes, because the stacking decision
            // depends on it.
            boolean shown = text != null && text.length() > 0;
            CharSequence before = valueText;
            valueText = shown ? text : null;
            if (shown && !TextUtils.equals(valueView.getText(), text)) {
                valueView.setText(text);
                belowView.setText(text);
            }
            placeValue();
            if (!TextUtils.equals(before, valueText)) requestLayout();
            return this;
        }

        /** Stacking moves the value to the line below the title instead of the trailing slot. */
        private void placeValue() {
            // At most one of the two value views is visible, and neither is when valueText is
            // null. Visibility is set only when it changes, which avoids extra layout passes.
            int trailingVisible = valueText != null && !stacked ? VISIBLE : GONE;
            int belowVisible = valueText != null && stacked ? VISIBLE : GONE;
            if (valueView.getVisibility() != trailingVisible)
                valueView.setVisibility(trailingVisible);
            if (belowView.getVisibility() != belowVisible)
                belowView.setVisibility(belowVisible);
        }

        /* Decides whether the value stacks, and shrinks the title so its
           longest word fits, measuring from the original title size. */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            float specWidth = MeasureSpec.getSize(widthSpec);
            float taken = taken();
            float textSize = titleView.getTextSize();
            float regular = titleSize == 0 ? (titleSize = textSize) : titleSize;
            String labelText = titleView.getText().toString();
            float measured = titleView.getPaint().measureText(labelText) * regular / textSize;
            float longest = longestWord(titleView.getPaint(), labelText) * regular / textSize;
            float valueWidth = valueText == null
                ? 0 : valueView.getPaint().measureText(valueText.toString());
            boolean want = false;
            // Stacking is considered only when there is a value and the full title, value and side
            // items overflow a single line.
            if (valueText != null && measured + valueWidth + taken > specWidth) {
                // Whitespace-only split for line counting; longestWord uses a wider set of breaks
                // for the shrink check.
                String[] words = labelText.trim().split("\\s+");
                float[] widths = new float[words.length];
                for (int i = 0; i < words.length; i++)
                    widths[i] = titleView.getPaint().measureText(words[i]) * regular / textSize;
                int titleLines = lines(widths,
                    titleView.getPaint().measureText(" ") * regular / textSize,
                    specWidth - taken - valueWidth);
                want = stacks(getResources().getConfiguration().fontScale,
                    specWidth, taken, measured, longest, titleLines,
                    valueWidth, valueText.length());
            }
            // placeValue runs before super.onMeasure, so this same pass measures the correct value
            // view.
            if (want != stacked) { stacked = want; placeValue(); }
            // The scale is computed from the whole row width minus side items, whether or not the
            // value stacks. The 0.5px tolerance avoids calling setTextSize again for tiny
            // differences, which would request another layout.
            float scale = wordScale(specWidth - taken, longest);
            if (specWidth > 0 && Math.abs(regular * scale - textSize) > 0.5f)
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, regular * scale);
            super.onMeasure(widthSpec, heightSpec);
        }

        /* Width used by everything except the title column. */
        private float taken() {
            float width = getPaddingStart() + getPaddingEnd() + dp(8)
                + (tile != null ? dp(42) : 0) + dp(2);
            if (toggle != null) width += dp(71);
            // An accessory that was never attached, or was removed by inPlace, has no parent and
            // adds nothing.
            if (accessory != null && accessory.getParent() != null
                    && accessory.getVisibility() != GONE)
                width += dp(kind == Kind.CHOICE ? 28 : 18);
            if (spinner.getVisibility() == VISIBLE) width += dp(26);
            if (badgeView != null && badgeView.getVisibility() == VISIBLE) width += dp(32);
            return width;
        }

        /**
         * Both value views are coloured, so the value looks the same whether trailing or stacked.
         */
        public void valueColor(int argb) { valueView.setTextColor(argb); belowView.setTextColor(argb); }
        public void titleColor(int argb) { titleView.setTextColor(argb); }

        /** Shows a spinner; a value row's chevron is hidden meanwhile. */
        public void busy(boolean active) {
            spinner.setVisibility(active ? VISIBLE : GONE);
            if (accessory != null && kind == Kind.VALUE)
                accessory.setVisibility(active || !isClickable() ? GONE : VISIBLE);
        }

        /** Unread count at the front of the trailing items; zero or less hides it. */
        public void badge(int count) {
            // Zero or a negative count only hides an existing badge; the view is kept for reuse.
            if (count <= 0) {
                if (badgeView != null) badgeView.setVisibility(GONE);
                return;
            }
            // The badge is created once and inserted at index 0, so it precedes the value and any
            // accessory; later calls only update its text.
            if (badgeView == null) {
                badgeView = SettingsUi.this.badge(count);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.setMarginStart(dp(8));
                trailing.addView(badgeView, 0, lp);
            }
            badgeView.setText(String.format(Locale.getDefault(), "%d", count));
            badgeView.setVisibility(VISIBLE);
        }

        /**
         * Only clickability, focus and highlight change; the click listener set in the constructor
         * stays attached. Rows without an action are never changed.
         */
        public Row opens(boolean on) {
            if (action == null || isClickable() == on) return this;
            setClickable(on); setFocusable(on);
            setBackground(on ? highlight() : null);
            /* The chevron shows only while the row can be tapped. */
            if (kind == Kind.VALUE && accessory != null)
                accessory.setVisibility(on ? VISIBLE : GONE);
            return this;
        }

        /** Drops the chevron from a value row that acts in place. */
        public Row inPlace() {
            // After removal the accessory has no parent, so taken() stops reserving its width.
            if (kind == Kind.VALUE && accessory != null) trailing.removeView(accessory);
            return this;
        }

        /**
         * Returns false for every row that is not a switch row.
         */
        public boolean isChecked() { return toggle != null && toggle.isChecked(); }

        public void checked(boolean on) { if (toggle != null) toggle.setChecked(on); }

        /**
         * The flag is stored for any kind because accessibility reads it, but only CHOICE rows
         * show or hide the checkmark.
         */
        public void selected(boolean on) {
            selectedChoice = on;
            if (kind == Kind.CHOICE && accessory != null) accessory.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Disabling blocks the row's action through the isEnabled check in its listener. It also
         * disables the switch and dims the title, detail, trailing items and tile to 40% opacity.
         */
        public void enabled(boolean on) {
            setEnabled(on);
            if (toggle != null) toggle.setEnabled(on);
            titleView.setAlpha(on ? 1 : 0.4f);
            detailView.setAlpha(on ? 1 : 0.4f);
            trailing.setAlpha(on ? 1 : 0.4f);
            if (tile != null) tile.setAlpha(on ? 1 : 0.4f);
        }

        /**
         * The row's own divider follows it. Hiding the first visible row can leave the next row's
         * divider at the top of the card, which tidyDividers corrects.
         */
        public void visible(boolean shown) {
            setVisibility(shown ? View.VISIBLE : View.GONE);
            if (divider != null) divider.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds one description: spoken text, or the title followed by a visible detail, then any
         * value and visible badge, joined by commas. For example, the title "Ringtone" with the
         * value "Chimes" is read as "Ringtone, Chimes". Switch rows report a checkable Switch.
         * Choice rows report a Button with the selected state. Other tappable rows report a
         * Button.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            CharSequence speak = spokenText != null ? spokenText : titleView.getText();
            StringBuilder said = new StringBuilder(speak);
            if (spokenText == null && detailView.getVisibility() == VISIBLE)
                said.append(", ").append(detailView.getText());
            if (valueText != null) said.append(", ").append(valueText);
            if (badgeView != null && badgeView.getVisibility() == VISIBLE)
                said.append(", ").append(badgeView.getText());
            info.setContentDescription(said);

            if (toggle != null) {
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(toggle.isChecked());
            } else if (kind == Kind.CHOICE) {
                info.setClassName(Button.class.getName());
                info.setSelected(selectedChoice);
            } else if (isClickable()) {
                info.setClassName(Button.class.getName());
            }
            info.setEnabled(isEnabled());
        }

    }
}
