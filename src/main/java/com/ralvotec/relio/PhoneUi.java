/*
 * Builds a dialer-style interface in code, with no layout files. Colours come from the night-mode
 * flag, sizes are converted from dp, and header buttons are painted by the vector Glyph drawable.
 * Raw phone text is reduced by digits, grouped by format, and looked up as a contact name by name,
 * which avatar also uses to pick an initial. Each helper reads the theme and layout direction when
 * it is called, so views built before a configuration change keep their old colours and direction.
 * The only shared mutable object is the WORK executor; each Glyph owns its own Paint.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tether.R;

/** Dialer-style chrome helpers shared by the phone tool. */
@SuppressWarnings("deprecation")
public final class PhoneUi {
    /**
     * Tasks handed to this executor run one at a time, in the order they were submitted, on one
     * background thread that every caller shares.
     */
    public static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    public static final int BLUE = 0xFF007AFF;
    public static final int PURPLE = 0xFFAF52DE;
    public static final int RED = 0xFFFF3B30;
    public static final int GREEN = 0xFF34C759;

    /**
     * Only an explicit night setting counts as dark; an undefined or "no" night mode falls through
     * to the light palette.
     */
    public static boolean dark(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Each palette helper returns one of two fixed colours, chosen by dark at call time, so a
     * result is not updated if the theme changes later.
     */
    public static int text(Context context) { return dark(context) ? 0xFFFFFFFF : 0xFF000000; }
    public static int secondary(Context context) { return dark(context) ? 0xFF98989F : 0xFF8E8E93; }
    public static int background(Context context) { return dark(context) ? 0xFF000000 : 0xFFFFFFFF; }
    public static int fill(Context context) { return dark(context) ? 0xFF1C1C1E : 0xFFF2F2F7; }

    /**
     * Converts dp to whole pixels by rounding, so 12 dp at a density of 2.75 gives 33 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * The radius is given in dp and converted here, so callers pass the same value on every screen
     * density.
     */
    public static android.graphics.drawable.GradientDrawable shape(
            int color, float radius, Context context) {
        android.graphics.drawable.GradientDrawable value =
                new android.graphics.drawable.GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(context, radius));
        return value;
    }

    /**
     * The size is passed to setTextSize and so is read as scaled pixels, following the user's font
     * scale; font padding is turned off so the text sits tightly inside rows that fix their own
     * height.
     */
    public static TextView label(Context context, String value, float size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(text(context));
        view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    public static LinearLayout column(Context context) {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    public static LinearLayout row(Context context) {
        LinearLayout value = new LinearLayout(context);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Both system bars take the screen background colour, and the light-bar flags decide whether
     * the bar icons are drawn dark.
     */
    public static void chrome(Activity activity) {
        activity.getWindow().setStatusBarColor(background(activity));
        activity.getWindow().setNavigationBarColor(background(activity));
        // The current flags are read first and only the two light-bar bits are changed, so any
        // other system UI flags already set on the decor view are kept.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (dark(activity)) flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static void insets(View root, boolean keyboard) {
        // The padding is captured once, before the listener exists, so each new insets pass adds
        // the bars to the original padding rather than piling onto the padding set by the previous
        // pass.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, value) -> {
            int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            // With keyboard set, the IME inset joins the mask, so the bottom padding grows to lift
            // content above an open on-screen keyboard.
            if (keyboard) mask |= WindowInsets.Type.ime();
            Insets bars = value.getInsets(mask);
            view.setPadding(left + bars.left, top + bars.top,
                    right + bars.right, bottom + bars.bottom);
            // Returning CONSUMED stops these insets from reaching child views, so only the root is
            // padded.
            return WindowInsets.CONSUMED;
        });
        // Asks for an insets pass now, so the padding is applied without waiting for the next
        // system change.
        root.requestApplyInsets();
    }

    public static ImageButton iconButton(Context context, String glyph, int tint,
            int background, Runnable action) {
        ImageButton value = new ImageButton(context);
        value.setImageDrawable(new Glyph(glyph, tint));
        value.setBackground(shape(background, 40, context));
        value.setPadding(dp(context, 12), dp(context, 12),
                dp(context, 12), dp(context, 12));
        // Gives an accessibility label to the glyphs that serve as actions; any other glyph gets 0
        // and no content description.
        int description = switch (glyph) {
            case "back" -> R.string.relio_files_back;
            case "plus" -> R.string.phone_add_contact;
            case "compose" -> R.string.relio_new_message;
            case "send" -> R.string.relio_send;
            case "delete" -> R.string.relio_delete_digit;
            case "phone" -> R.string.relio_call;
            default -> 0;
        };
        if (description != 0) value.setContentDescription(context.getString(description));
        // In a right-to-left layout the back arrow is flipped horizontally so that it points
        // toward the leading edge.
        if ("back".equals(glyph) && context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL) value.setScaleX(-1);
        value.setOnClickListener(v -> action.run());
        return value;
    }

    public static LinearLayout header(Activity activity, String title,
            String icon, Runnable action) {
        LinearLayout value = row(activity);
        value.setPadding(dp(activity, 20), dp(activity, 14),
                dp(activity, 16), dp(activity, 12));
        TextView name = label(activity, title, 32, true);
        // A zero width with weight 1 lets the title take all space left after the fixed 44 dp
        // button, which stays at the end of the row.
        value.addView(name, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
        name.setGravity(Gravity.CENTER_VERTICAL);
        // A null icon leaves the header as a title only, and the action is then never attached to
        // anything.
        if (icon != null) value.addView(iconButton(
                activity, icon, BLUE, fill(activity), action),
                new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        return value;
    }

    public static View separator(Context context) {
        View value = new View(context);
        value.setBackgroundColor(dark(context)
                ? 0xFF2C2C2E : 0xFFE5E5EA);
        // Half a dp rounds to 1 px at density 1 and to 2 px at density 3, since Math.round(1.5) is
        // 2.
        value.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, .5f)));
        return value;
    }

    /**
     * Any Unicode decimal digit is rewritten as its ASCII value, so Arabic-Indic digits become 0
     * to 9. Plus, star and hash are kept where they occur, and spaces, dashes, brackets and
     * letters are dropped.
     */
    public static String digits(String source) {
        StringBuilder out = new StringBuilder();
        for (char value : source.toCharArray()) {
            int digit = Character.digit(value, 10);
            if (digit >= 0) out.append(digit);
            else if ("+*#".indexOf(value) >= 0) out.append(value);
        }
        return out.toString();
    }

    public static String format(String source) {
        String value = digits(source);
        // Star and hash codes are returned unchanged, as they are not plain numbers.
        if (value.contains("*") || value.contains("#")) return value;
        // An 11-digit number starting with 0 is split 4-3-4, so 09876543210 becomes 0987 654 3210.
        if (value.length() == 11 && value.startsWith("0"))
            return value.substring(0, 4) + " " + value.substring(4, 7)
                    + " " + value.substring(7);
        // A 13-character number starting with +98 becomes "+98" plus 3-3-4 groups, so
        // +989876543210 becomes +98 987 654 3210; every other length is returned as plain digits.
        if (value.length() == 13 && value.startsWith("+98"))
            return "+98 " + value.substring(3, 6) + " " + value.substring(6, 9)
                    + " " + value.substring(9);
        return value;
    }

    /**
     * Returns the contact's display name when one matches, or else the formatted number. If
     * formatting leaves nothing, for example when the text has no digits, the input itself is
     * returned, so the result is empty only when the input is empty.
     */
    public static String name(Context context, String number) {
        if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            return format(number).isEmpty() ? number : format(number);
        // The number is URL-encoded into the phone lookup filter URI, and the first matching row's
        // display name is used. Try-with-resources closes the cursor and skips a null one.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), new String[]{ContactsContract
                        .PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException ignored) { }
        return format(number).isEmpty() ? number : format(number);
    }

    /**
     * Makes a round avatar whose text size is 38 percent of its dp size, showing the contact's
     * initial or a dot.
     */
    public static View avatar(Context context, String number, int size) {
        TextView view = label(context, "", size * .38f, true);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFFFFFFFF);
        String displayed = name(context, number);
        digits(number);
        // When name found no contact, its result equals the formatted number or the raw input, and
        // a dot is shown instead of a digit or a plus sign.
        if (displayed.equals(format(number)) || displayed.equals(number)
                || displayed.isEmpty()) view.setText("●");
        else view.setText(displayed.substring(0, 1).toUpperCase());
        view.setBackground(shape(dark(context)
                ? 0xFF484358 : 0xFFA5A8B2, size, context));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, size),
                dp(context, size)));
        return view;
    }

    public static void alert(Activity activity, String title, String message) {
        // Shows a single OK button, labelled from the platform's string resources.
        RelioAlert.show(activity, title, message,
                new RelioAlert.Button(activity.getString(android.R.string.ok),
                1, null));
    }

    public static boolean rtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /** Mirror a text view for right-to-left interface languages. */
    public static void bidi(View view) {
        // Direction is changed only under a right-to-left locale; ANY_RTL makes a paragraph
        // right-to-left as soon as it holds any strong right-to-left character.
        if (rtl(view.getContext()))
            view.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
    }

    /** Keep mixed-language labels from taking unpredictable direction. */
    public static String bidi(Context context, String value) {
        // Null, empty, left-to-right-locale and already-marked strings come back unchanged, so
        // calling this twice does not stack marks.
        if (value == null || value.isEmpty() || !rtl(context)
                || value.charAt(0) == '\u200F') return value;
        // A leading right-to-left mark sets the base direction even when the label begins with
        // Latin letters or digits.
        return "\u200F" + value;
    }

    /**
     * Draws a named line icon in a 24 by 24 unit box that is scaled to the drawable's bounds; an
     * unknown kind draws three dots.
     */
    public static final class Glyph extends android.graphics.drawable.Drawable {
        /**
         * The alpha field holds the value from setAlpha and is applied at draw time, not stored in
         * the paint.
         */
        final String kind; final int color; int alpha = 255;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        public Glyph(String kind, int color) { this.kind = kind; this.color = color; }

        @Override public void draw(Canvas canvas) {
            // The save and restore pair keeps the translation and scale inside this draw call,
            // leaving the canvas unchanged for the views drawn after it.
            canvas.save();
            Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            // Scaling also scales the stroke width, so 1.8 units become 3.6 px in 48 px bounds.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            // setColor resets the paint alpha to the colour's own alpha on every draw, so the
            // product is taken afresh each time and does not compound; an opaque colour with alpha
            // 128 draws at 128.
            paint.setColor(color); paint.setAlpha(paint.getAlpha() * alpha / 255); paint.setStrokeWidth(1.8f);
            // Any stroke width, style or cap changed by a previous kind is reset here before
            // drawing, since the paint is reused.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind.equals("keypad")) {
                paint.setStyle(Paint.Style.FILL);
                // Nine filled dots are centred at 5, 12 and 19 on each axis, seven units apart.
                for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++)
                    canvas.drawCircle(5 + column * 7, 5 + row * 7, 2.1f, paint);
            } else if (kind.equals("person")) {
                canvas.drawCircle(12, 12, 9, paint); canvas.drawCircle(12, 9, 3, paint);
                canvas.drawArc(new RectF(6, 13, 18, 23), 190, 160, false, paint);
            } else if (kind.equals("message")) {
                canvas.drawRoundRect(new RectF(3, 4, 21, 18), 6, 6, paint);
                Path tail = new Path(); tail.moveTo(7, 18); tail.lineTo(5, 21);
                tail.lineTo(12, 18); canvas.drawPath(tail, paint);
            } else if (kind.equals("clock")) {
                canvas.drawCircle(12, 12, 9, paint); canvas.drawLine(12, 6, 12, 12, paint);
                canvas.drawLine(12, 12, 8, 15, paint);
            } else if (kind.equals("phone")) {
                Path phone = new Path(); phone.moveTo(5, 3);
                phone.cubicTo(1, 7, 4, 14, 10, 19); phone.cubicTo(16, 24, 21, 21, 21, 18);
                phone.lineTo(16, 15); phone.lineTo(13, 17);
                phone.quadTo(8, 14, 7, 10); phone.lineTo(10, 7);
                phone.lineTo(7, 3); phone.close();
                // The handset outline is filled rather than stroked, unlike most other kinds.
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(phone, paint);
            } else if (kind.equals("plus") || kind.equals("compose")) {
                canvas.drawLine(12, 5, 12, 19, paint); canvas.drawLine(5, 12, 19, 12, paint);
            } else if (kind.equals("send")) {
                // A thicker stroke makes the send arrow stand out; the next draw resets it to 1.8.
                paint.setStrokeWidth(2.5f); canvas.drawLine(12, 20, 12, 4, paint);
                canvas.drawLine(5, 11, 12, 4, paint); canvas.drawLine(12, 4, 19, 11, paint);
            } else if (kind.equals("mic")) {
                canvas.drawRoundRect(new RectF(9, 2, 15, 15), 3, 3, paint);
                canvas.drawArc(new RectF(6, 6, 18, 18), 0, 180, false, paint);
                canvas.drawLine(12, 18, 12, 22, paint); canvas.drawLine(8, 22, 16, 22, paint);
            } else if (kind.equals("speaker")) {
                Path body = new Path(); body.moveTo(3, 9); body.lineTo(7, 9);
                body.lineTo(13, 4); body.lineTo(13, 20); body.lineTo(7, 15);
                body.lineTo(3, 15); body.close(); canvas.drawPath(body, paint);
                canvas.drawArc(new RectF(10, 3, 23, 21), -60, 120, false, paint);
            } else if (kind.equals("back")) {
                canvas.drawLine(16, 4, 8, 12, paint); canvas.drawLine(8, 12, 16, 20, paint);
            } else if (kind.equals("delete")) {
                canvas.drawLine(10, 8, 16, 16, paint); canvas.drawLine(16, 8, 10, 16, paint);
                Path pad = new Path(); pad.moveTo(8, 5); pad.lineTo(22, 5);
                pad.lineTo(22, 19); pad.lineTo(8, 19); pad.lineTo(2, 12); pad.close();
                canvas.drawPath(pad, paint);
            } else if (kind.equals("pause")) {
                canvas.drawLine(9, 6, 9, 18, paint); canvas.drawLine(15, 6, 15, 18, paint);
            } else if (kind.equals("swap")) {
                canvas.drawLine(5, 8, 19, 8, paint); canvas.drawLine(15, 4, 19, 8, paint);
                canvas.drawLine(19, 16, 5, 16, paint); canvas.drawLine(9, 20, 5, 16, paint);
            } else if (kind.equals("bluetooth")) {
                Path mark = new Path(); mark.moveTo(7, 7); mark.lineTo(17, 16);
                mark.lineTo(12, 21); mark.lineTo(12, 3); mark.lineTo(17, 8);
                mark.lineTo(7, 17); canvas.drawPath(mark, paint);
            } else if (kind.equals("check")) {
                paint.setStrokeWidth(2.4f); canvas.drawLine(5, 12.5f, 10, 17, paint);
                canvas.drawLine(10, 17, 19, 7, paint);
            } else if (kind.equals("alert")) {
                canvas.drawCircle(12, 12, 9, paint); canvas.drawLine(12, 7, 12, 13, paint);
                paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 16.5f, 1.2f, paint);
            } else if (kind.equals("antenna")) {
                canvas.drawLine(12, 10, 12, 21, paint);
                canvas.drawArc(new RectF(3, 1, 21, 20), 210, 120, false, paint);
                canvas.drawArc(new RectF(7, 5, 17, 16), 210, 120, false, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // Fallback for kinds not matched above: three filled dots in a row at x 5, 12 and
                // 19.
                for (int dot = 0; dot < 3; dot++) canvas.drawCircle(5 + dot * 7, 12, 2, paint);
            }
            canvas.restore();
        }

        @Override public void setAlpha(int value) { alpha = value; }
        /**
         * The filter is set on the shared paint, so it stays in effect for every later draw until
         * it is replaced.
         */
        @Override public void setColorFilter(android.graphics.ColorFilter value) { paint.setColorFilter(value); }
        /**
         * Reported as translucent, because both the colour and the alpha can make pixels
         * see-through.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
