/*
 * Builds and shows a bottom-anchored dialog with two rounded cards: one holding an optional
 * title/message header and the action buttons, and a separate card holding only a cancel button.
 * Buttons are made by RelioAlert.button, so each one dismisses the dialog before running its
 * action. The window background is transparent so only the rounded cards and the dim show, and the
 * sheet is as wide as the screen up to 420dp.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An iOS-style action sheet: a rounded grouped list at the bottom of the
 * screen with a separate Cancel card.
 */
public final class RelioActionSheet {
    private RelioActionSheet() {}

    public static Dialog show(Activity activity, String title, String message,
                              String cancelTitle, RelioAlert.Button... buttons) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, which Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int cell = activity.getColor(app.tether.R.color.relio_cell);
        int secondary = activity.getColor(app.tether.R.color.relio_label_secondary);
        int separator = activity.getColor(app.tether.R.color.relio_separator);

        LinearLayout root = PhoneUi.column(activity);
        int gap = PhoneUi.dp(activity, 8);
        // No top padding: the sheet sits at the bottom, so the side and bottom gaps match the 8dp
        // gap between the two cards.
        root.setPadding(gap, 0, gap, gap);
        PhoneUi.bidi(root);

        LinearLayout group = PhoneUi.column(activity);
        group.setBackground(PhoneUi.shape(cell, 14, activity));
        // Clipping to the rounded background keeps the rows' square pressed highlights inside the
        // card's corners.
        group.setClipToOutline(true);
        if (title != null || message != null) {
            LinearLayout header = PhoneUi.column(activity);
            header.setPadding(PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 14),
                    PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 14));
            if (title != null) {
                TextView titleView = PhoneUi.label(activity, title, 13, false);
                titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                titleView.setTextColor(secondary);
                titleView.setGravity(Gravity.CENTER);
                header.addView(titleView);
            }
            if (message != null) {
                TextView messageView = PhoneUi.label(activity, message, 13, false);
                messageView.setTextColor(secondary);
                messageView.setGravity(Gravity.CENTER);
                // The 4dp gap appears only when a title sits above the message.
                messageView.setPadding(0, PhoneUi.dp(activity, title != null ? 4 : 0), 0, 0);
                header.addView(messageView);
            }
            group.addView(header);
        }
        for (RelioAlert.Button button : buttons) {
            // A divider goes above a row only when something is already in the card, so with no
            // header the first button has no line above it.
            if (group.getChildCount() > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(separator);
                group.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 1)));
            }
            TextView row = RelioAlert.button(activity, button, dialog);
            row.setTextSize(20);
            group.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 57)));
        }
        root.addView(group, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout cancelGroup = PhoneUi.column(activity);
        cancelGroup.setBackground(PhoneUi.shape(cell, 14, activity));
        cancelGroup.setClipToOutline(true);
        TextView cancel = RelioAlert.button(activity,
                new RelioAlert.Button(cancelTitle, RelioAlert.CANCEL, null), dialog);
        cancel.setTextSize(20);
        cancelGroup.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 57)));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLp.topMargin = gap;
        root.addView(cancelGroup, cancelLp);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 420dp or the screen width, whichever is smaller, so the sheet never
            // overflows a narrow display.
            window.setLayout(Math.min(PhoneUi.dp(activity, 420),
                            activity.getResources().getDisplayMetrics().widthPixels),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Borrows the platform's keyboard animation so the sheet slides up from the bottom.
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(0.3f);
        }
        dialog.show();
        return dialog;
    }
}
