/*
 * A FrameLayout that lets the user pull its first child down while that child cannot scroll
 * further up, moving the child by a rubber-banded offset and drawing a circular indicator in the
 * uncovered gap. Touch interception starts a drag once the finger passes the touch slop. Releasing
 * past the threshold sets refreshing, starts the endless spin animator, settles at the hold height
 * and runs the listener. setRefreshing drives the same state from outside. The settle and spin
 * animators share offset, rotation and refreshing, and the settle's end callback stops the spinner
 * once refreshing is false.
 */
package cloud.ixvoro.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh wrapper that draws its own indicator and animates it with
 * {@link ValueAnimator}.
 */
final class RefreshLayout extends FrameLayout {

    private final ContactsDesign design;
    private final int slop;
    /**
     * Offset a release must reach to trigger a refresh; the determinate arc is complete here and
     * fully opaque at 60% of it.
     */
    private final float threshold;
    /**
     * Offset the child rests at while refreshing.
     */
    private final float hold;
    /**
     * Upper bound that the eased pull approaches but never reaches.
     */
    private final float max;

    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * The first view added; only this view is translated and checked for scrolling.
     */
    private View child;
    private Runnable listener;

    private boolean dragging;
    /**
     * True while the offset is at or past threshold, so haptic feedback fires once per crossing
     * rather than on every move.
     */
    private boolean armed;
    private boolean refreshing;
    private float startY;
    private float offset;
    private float rotation;
    private int gapTop;

    private ValueAnimator settle;
    private ValueAnimator spin;

    RefreshLayout(Context context, ContactsDesign design) {
        super(context);
        this.design = design;
        setWillNotDraw(false);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = design.dp(72);
        hold = design.dp(56);
        max = design.dp(132);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setStrokeWidth(design.dp(2.2f));
        arc.setColor(design.textSecondary);
    }

    void setOnRefresh(Runnable r) {
        listener = r;
    }

    /** Top of the region the indicator may draw in. */
    void setGapTop(int y) {
        gapTop = y;
        invalidate();
    }

    boolean isRefreshing() {
        return refreshing;
    }

    void setRefreshing(boolean r) {
        // Repeated calls with the same value are ignored, so a running settle is not restarted.
        if (r == refreshing) return;
        refreshing = r;
        if (r) startSpin();
        // Stopping only settles back to zero; the spinner is cancelled later by that settle's end
        // callback, because refreshing is then false.
        animateTo(r ? hold : 0);
    }

    @Override
    public void addView(View v, int i, ViewGroup.LayoutParams lp) {
        super.addView(v, i, lp);
        // Later views are still laid out by FrameLayout but are never pulled.
        if (child == null) child = v;
    }

    private boolean atTop() {
        return child != null && !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Nothing is intercepted while refreshing or without a listener, so the child keeps its
        // own touch handling.
        if (!isEnabled() || refreshing || listener == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag starts only at the child's top after a downward move beyond the slop;
                // startY is reset so the offset starts from zero instead of jumping by the slop.
                if (!dragging && atTop() && ev.getY() - startY > slop) {
                    dragging = true;
                    startY = ev.getY();
                    armed = false;
                }
                break;
            default:
                // Up, cancel and other actions end any pending drag.
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dy = Math.max(0, ev.getY() - startY);
                // Rubber-band: the further you pull, the more resistance.
                float eased = max * (1f - (float) Math.exp(-dy / (max * 1.6f)));
                setOffset(eased);
                if (!armed && offset >= threshold) {
                    armed = true;
                    performHapticFeedback(HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE);
                } else if (armed && offset < threshold) {
                    armed = false;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                performClick();
                /* fall through */
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (offset >= threshold && listener != null) {
                    // The previous settle is cancelled without its end callback, so the new spin
                    // keeps running.
                    refreshing = true;
                    startSpin();
                    animateTo(hold);
                    // The listener runs inside the touch event, after the settle toward hold has
                    // begun.
                    listener.run();
                } else {
                    animateTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void setOffset(float o) {
        offset = o;
        // Translation moves the child without a new layout; dispatchDraw reads the same offset to
        // place the indicator.
        if (child != null) child.setTranslationY(o);
        invalidate();
    }

    private void animateTo(final float target) {
        // A cancelled settle's end callback would stop the spinner before the new settle ends.
        if (settle != null) {
            settle.removeAllListeners();
            settle.cancel();
        }
        // Starting from the current offset lets an interrupted drag or settle continue without a
        // jump.
        settle = ValueAnimator.ofFloat(offset, target);
        settle.setDuration(320);
        settle.setInterpolator(new DecelerateInterpolator(1.6f));
        settle.addUpdateListener(a -> setOffset((float) a.getAnimatedValue()));
        settle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (!refreshing && spin != null) {
                    spin.cancel();
                    spin = null;
                }
            }
        });
        settle.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A refresh still running when the view comes back turns its spinner again.
        if (refreshing) startSpin();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The endless spinner would otherwise keep running, and keep the view alive, off the window.
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
        super.onDetachedFromWindow();
    }

    private void startSpin() {
        // At most one spin animator exists, so repeated starts during a refresh are no-ops.
        if (spin != null) return;
        spin = ValueAnimator.ofFloat(0, 360);
        spin.setDuration(900);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(a -> {
            rotation = (float) a.getAnimatedValue();
            invalidate();
        });
        spin.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Below 4dp nothing is drawn, which hides the indicator at rest and at the end of a settle
        // toward zero.
        if (offset < design.dp(4)) return;
        float r = design.dp(10);
        float cx = getWidth() / 2f;
        // Centred halfway down the gap between gapTop and the translated child.
        float cy = gapTop + offset / 2f;
        float sweepAll = Math.min(1f, offset / threshold);
        // At a 36dp pull the sweep fraction is 0.5, giving 165 degrees, and alpha is 255 times
        // 36/43.2, about 212.
        int alpha = (int) (255 * Math.min(1f, offset / (threshold * 0.6f)));
        arc.setAlpha(alpha);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (spin != null) {
            // Indeterminate: a rotating 280° sweep.
            canvas.drawArc(oval, rotation - 90, 280, false, arc);
        } else {
            // Determinate: fill proportionally as you pull.
            canvas.drawArc(oval, -90, sweepAll * 330, false, arc);
        }
    }
}
