/*
 * Builds and shows a bottom-anchored dialog sheet and hands back its parts. show assembles a
 * rounded-top panel holding a grab bar, a 50dp header with a centred title and an end-aligned
 * close label, and a scroll view. The scroll view's inner column is returned as content for
 * callers to fill. The window is then sized, placed at the bottom and dimmed before the dialog is
 * shown.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared Relio sheet chrome: grouped rounded content with an explicit close affordance. */
public final class RelioSheet {
    public final Dialog dialog;
    public final LinearLayout content;
    public final TextView titleView;

    private RelioSheet(Dialog dialog, LinearLayout content, TextView titleView) {
        this.dialog = dialog;
        this.content = content;
        this.titleView = titleView;
    }

    /**
     * onClosed may be null and is run only from the close label's click, after dismiss.
     */
    public static RelioSheet show(Activity activity, String title, String closeLabel, Runnable onClosed) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final int grouped = activity.getColor(app.tether.R.color.relio_bg_grouped);
        LinearLayout panel = PhoneUi.column(activity);
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(grouped);
        float radius = PhoneUi.dp(activity, 24);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners get the 24dp curve and the bottom edge stays square.
        panelBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        panel.setBackground(panelBackground);
        // Clips children to the rounded background so scrolled content cannot draw over the curved
        // corners.
        panel.setClipToOutline(true);
        PhoneUi.bidi(panel);

        View grabber = new View(activity);
        grabber.setBackground(PhoneUi.shape(activity.getColor(app.tether.R.color.relio_label_tertiary), 3, activity));
        LinearLayout.LayoutParams grabberParams = new LinearLayout.LayoutParams(
                PhoneUi.dp(activity, 36), PhoneUi.dp(activity, 5));
        grabberParams.gravity = Gravity.CENTER_HORIZONTAL;
        grabberParams.topMargin = PhoneUi.dp(activity, 6);
        panel.addView(grabber, grabberParams);

        FrameLayout header = new FrameLayout(activity);
        TextView titleView = PhoneUi.label(activity, title, 17, false);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(activity.getColor(app.tether.R.color.relio_label));
        titleView.setAccessibilityHeading(true);
        header.addView(titleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView close = PhoneUi.label(activity, closeLabel, 17, false);
        close.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        close.setTextColor(activity.getColor(app.tether.R.color.relio_tint));
        close.setGravity(Gravity.CENTER);
        close.setPadding(PhoneUi.dp(activity, 16), 0, PhoneUi.dp(activity, 16), 0);
        // At least 44dp wide with 16dp side padding, keeping the close target large enough to tap
        // even for a short label.
        close.setMinWidth(PhoneUi.dp(activity, 44));
        close.setFocusable(true);
        header.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        panel.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 50)));

        ScrollView scroller = new ScrollView(activity);
        LinearLayout content = PhoneUi.column(activity);
        content.setPadding(PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 8),
                PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 32));
        scroller.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroller take whatever height remains below the
        // grabber and header.
        panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(panel);

        close.setOnClickListener(button -> {
            dialog.dismiss();
            if (onClosed != null) onClosed.run();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Height is 92% of the display, e.g. 2208 px on a 2400 px screen. Width is the smaller
            // of 640dp and the display width, so a 1080 px phone at density 3 (1920 px for 640dp)
            // gets the full 1080 px.
            int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92f);
            int width = Math.min(PhoneUi.dp(activity, 640), activity.getResources().getDisplayMetrics().widthPixels);
            window.setLayout(width, height);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The input-method slide animation makes the sheet rise from the bottom edge.
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            // The 0.30 dim amount applies only while FLAG_DIM_BEHIND is set, which the next lines
            // ensure.
            window.setDimAmount(0.30f);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        return new RelioSheet(dialog, content, titleView);
    }
}
