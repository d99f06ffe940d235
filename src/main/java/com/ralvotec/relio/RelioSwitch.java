/*
 * Draws a pill-shaped on/off switch whose thumb slides between ends. setChecked records the state
 * and moves position toward 0 or 1, either at once or through a 250 ms animator whose updates
 * trigger redraws. onDraw derives track colour and thumb placement from position alone, and the
 * accessibility node reports the view as a checkable Switch.
 */
package com.ralvotec.relio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.Switch;

/** Compact switch drawn in code rather than with the framework Switch widget. */
public final class RelioSwitch extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    /**
     * 0 for off, 1 for on, fractional mid-animation.
     */
    private float position;
    private ValueAnimator animator;

    /**
     * Software layer so the thumb's setShadowLayer is drawn; before API 28, hardware acceleration
     * renders shadow layers only on text.
     */
    public RelioSwitch(Context context) { super(context); setFocusable(false); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean value) {
        // Repeating the current value with no animation running just snaps position. Otherwise a
        // running animation is cancelled and the new one starts from the current position, so
        // reversing mid-slide continues smoothly.
        if (value == checked && (animator == null || !animator.isRunning())) { position = value ? 1 : 0; invalidate(); return; }
        checked = value;
        if (animator != null) animator.cancel();
        // Jumps straight to the end when the view is not laid out or not visible, or when the
        // system animator duration scale is 0.
        if (!isLaidOut() || !isShown() || Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) {
            position = value ? 1 : 0;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(position, value ? 1 : 0);
        animator.setDuration(250);
        animator.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1f));
        animator.addUpdateListener(a -> { position = (float) a.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(dp(63), widthMeasureSpec), resolveSize(dp(28), heightMeasureSpec));
    }
    private int dp(float value) { return PhoneUi.dp(getContext(), value); }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float trackHeight = Math.min(height, dp(28));
        float trackWidth = Math.min(width, dp(63));
        float left = (width - trackWidth) / 2f, top = (height - trackHeight) / 2f;
        int off = getContext().getColor(app.tether.R.color.relio_switch_off);
        int on = getContext().getColor(app.tether.R.color.relio_green);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(off, on, position));
        // setAlpha after setColor overrides the blended alpha to dim a disabled track; the later
        // setColor(WHITE) restores full alpha for the thumb.
        paint.setAlpha(isEnabled() ? 255 : 110);
        rect.set(left, top, left + trackWidth, top + trackHeight);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, paint);

        // The thumb is a 37dp-wide pill inset 2dp, so at full 63dp width it travels 22dp; at
        // position 0.5 its left edge sits 2 + 11 = 13dp from the track's left.
        float inset = dp(2), diameter = trackHeight - inset * 2, travel = trackWidth - inset * 2 - dp(37);
        float thumbLeft = left + inset + travel * (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1 - position : position);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(dp(1.5f), 0, dp(0.5f), 0x30000000);
        rect.set(thumbLeft, top + inset, thumbLeft + dp(37), top + inset + diameter);
        canvas.drawRoundRect(rect, diameter / 2f, diameter / 2f, paint);
        paint.clearShadowLayer();
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(checked);
    }

    /**
     * Linear per-channel interpolation truncated to int; a red channel going from 0 to 255 at
     * fraction 0.5 gives 127.
     */
    private static int blend(int from, int to, float fraction) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
