/*
 * Builds and shows a fixed 270dp-wide centered alert card with optional title, message and custom
 * view above a block of buttons. The buttons come from button, which also serves RelioActionSheet,
 * so every button dismisses its dialog and then runs its action. When a custom view is given, the
 * window asks for the soft keyboard and the view requests focus after the dialog is shown.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An iOS-style modal alert: a small centered card of rounded cells over a
 * dimmed backdrop. An optional custom view (a text field, say) sits between
 * the message and the buttons; it gets focus and the on-screen keyboard is
 * shown for it.
 */
public final class RelioAlert {
    /**
     * Style codes for Button.style; any value other than CANCEL or DESTRUCTIVE is drawn like
     * DEFAULT, in the tint color at regular weight.
     */
    public static final int DEFAULT = 0;
    /** Drawn in a medium weight. */
    public static final int CANCEL = 1;
    /** Drawn in red. */
    public static final int DESTRUCTIVE = 2;

    /**
     * One alert or sheet button; action may be null, in which case a tap only dismisses.
     */
    public static final class Button {
        final String text;
        final int style;
        final Runnable action;

        public Button(String text, int style, Runnable action) {
            this.text = text;
            this.style = style;
            this.action = action;
        }
    }

    private RelioAlert() {}

    public static Dialog show(Activity activity, String title, String message,
                              Button... buttons) {
        return show(activity, title, message, null, buttons);
    }

    /**
     * customView may be null, in which case this matches the overload above.
     */
    public static Dialog show(Activity activity, String title, String message,
                              View customView, Button... buttons) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int cell = activity.getColor(app.tether.R.color.relio_cell);
        int label = activity.getColor(app.tether.R.color.relio_label);
        int separator = activity.getColor(app.tether.R.color.relio_separator);

        LinearLayout root = PhoneUi.column(activity);
        root.setBackground(PhoneUi.shape(cell, 20, activity));
        root.setClipToOutline(true);
        PhoneUi.bidi(root);

        LinearLayout body = PhoneUi.column(activity);
        body.setPadding(PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 20),
                PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 18));
        if (title != null) {
            TextView titleView = PhoneUi.label(activity, title, 17, false);
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            titleView.setTextColor(label);
            titleView.setGravity(Gravity.CENTER);
            titleView.setAccessibilityHeading(true);
            body.addView(titleView);
        }
        if (message != null) {
            TextView messageView = PhoneUi.label(activity, message, 13, false);
            messageView.setTextColor(label);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(0, PhoneUi.dp(activity, title != null ? 4 : 0), 0, 0);
            messageView.setLineHeight(PhoneUi.dp(activity, 18));
            body.addView(messageView);
        }
        if (customView != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = PhoneUi.dp(activity, 14);
            body.addView(customView, lp);
        }
        root.addView(body);

        // Exactly two buttons share one row; any other count is stacked. With two: i=0 adds a
        // full-width divider to root and the button to the row, i=1 adds a 1dp vertical divider
        // and the second button to the row, then the row is added below. With three: each button
        // is preceded by its own full-width divider in root.
        boolean sideBySide = buttons.length == 2;
        LinearLayout buttonRow = sideBySide ? PhoneUi.row(activity) : PhoneUi.column(activity);
        for (int i = 0; i < buttons.length; i++) {
            View divider = new View(activity);
            divider.setBackgroundColor(separator);
            if (sideBySide && i != 0) {
                buttonRow.addView(divider, new LinearLayout.LayoutParams(
                        PhoneUi.dp(activity, 1), ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                root.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 1)));
            }
            TextView button = button(activity, buttons[i], dialog);
            if (sideBySide) {
                // Zero width with weight 1 splits the row evenly between the two buttons.
                buttonRow.addView(button, new LinearLayout.LayoutParams(0,
                        PhoneUi.dp(activity, 48), 1));
            } else {
                root.addView(button, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 48)));
            }
        }
        if (sideBySide) {
            root.addView(buttonRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The width is given both here and in setLayout below so the card stays at 270dp.
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                PhoneUi.dp(activity, 270), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(PhoneUi.dp(activity, 270), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0.3f);
            if (customView != null) {
                // Always-visible soft input opens the keyboard as soon as the dialog appears, for
                // the custom view's text entry.
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        dialog.show();
        // Focus is requested after show, once the view is in an attached window.
        if (customView != null) customView.requestFocus();
        return dialog;
    }

    /**
     * Cancel and destructive styles change only typeface and color; every button has the same
     * pressed background and dismiss-then-act click handling.
     */
    static TextView button(Activity activity, Button button, Dialog dialog) {
        TextView view = PhoneUi.label(activity, button.text, 17, false);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(activity.getColor(button.style == DESTRUCTIVE
                ? app.tether.R.color.relio_red : app.tether.R.color.relio_tint));
        if (button.style == CANCEL) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        view.setBackground(pressable(activity));
        view.setFocusable(true);
        // Dismissing first means an action that opens another dialog runs with this one already
        // gone.
        view.setOnClickListener(v -> {
            dialog.dismiss();
            if (button.action != null) button.action.run();
        });
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reporting the Button class makes accessibility services announce the label as a
                // button.
                info.setClassName(android.widget.Button.class.getName());
            }
        });
        return view;
    }

    /**
     * A new drawable per call, because one StateListDrawable cannot be shared between views that
     * are pressed independently.
     */
    static Drawable pressable(Activity activity) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(activity.getColor(app.tether.R.color.relio_cell_pressed)));
        // The empty state set matches everything, so it must be added after the pressed state or
        // it would always win.
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }
}
