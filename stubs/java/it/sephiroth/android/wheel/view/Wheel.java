/*
 * Stand-in for the Wheel view of the it.sephiroth.android.wheel library, which no registry
 * serves: only the members the app calls (ui/device/VolumePickerDialog, views/WheelPickerDialog).
 * A horizontal wheel whose value runs from -1 to 1: a drag turns it, a tap clicks it. Layouts
 * inflate it like any View.
 */
package it.sephiroth.android.wheel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class Wheel extends View {

    public interface OnScrollListener {
        void onScrollStarted(Wheel wheel, float value, int position);

        /** delta is the change in ticks since the last call. */
        void onScroll(Wheel wheel, float value, int delta);

        void onScrollFinished(Wheel wheel, float value, int position);
    }

    public interface OnLayoutListener {
        void layout(View view);
    }

    /** Ticks from the centre to either end; getTickValue counts in them. */
    private static final int TICKS = 24;

    private OnScrollListener scrollListener;
    private OnLayoutListener layoutListener;
    private ValueAnimator animator;
    private float value;
    private int slowDivider = 1;
    private int fastDivider = 1;
    private float downX;
    private float lastX;
    private long lastTime;
    private int lastTick;
    private boolean dragging;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Wheel(Context context) {
        this(context, null);
    }

    public Wheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Wheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2);
        setClickable(true);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        layoutListener = listener;
    }

    /**
     * A drag across the whole width turns the wheel from end to end divided by slow when the
     * finger moves slower than one pixel per millisecond, by fast otherwise.
     */
    public void setSpeedDividers(int slow, int fast) {
        slowDivider = Math.max(1, slow);
        fastDivider = Math.max(1, fast);
    }

    public float getValue() {
        return value;
    }

    public int getTickValue() {
        return Math.round(value * TICKS);
    }

    /**
     * Moves to value, clamped to [-1, 1]. Without animate no listener is told; with it the wheel
     * turns there and then reports onScrollFinished.
     */
    public void setValue(float target, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        target = Math.max(-1f, Math.min(1f, target));
        if (!animate) {
            value = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(value, target).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && scrollListener != null) {
                    scrollListener.onScrollFinished(Wheel.this, value, getTickValue());
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && layoutListener != null) {
            layoutListener.layout(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setValue(value, false);
                downX = lastX = x;
                lastTime = event.getEventTime();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    lastTick = getTickValue();
                    if (scrollListener != null) {
                        scrollListener.onScrollStarted(this, value, lastTick);
                    }
                }
                if (dragging && getWidth() > 0) {
                    float dx = x - lastX;
                    float speed = Math.abs(dx) / Math.max(1, event.getEventTime() - lastTime);
                    int divider = speed > 1 ? fastDivider : slowDivider;
                    value = Math.max(-1f, Math.min(1f, value + 2 * dx / (getWidth() * divider)));
                    int tick = getTickValue();
                    invalidate();
                    if (scrollListener != null) {
                        scrollListener.onScroll(this, value, tick - lastTick);
                    }
                    lastTick = tick;
                }
                lastX = x;
                lastTime = event.getEventTime();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (scrollListener != null) {
                        scrollListener.onScrollFinished(this, value, getTickValue());
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Tick marks slide with the value; the centre line stays.
        float spacing = getWidth() / (float) (2 * TICKS);
        float shift = (value * TICKS - getTickValue()) * spacing;
        for (int i = 0; i <= 2 * TICKS; i++) {
            float x = i * spacing - shift;
            canvas.drawLine(x, getHeight() / 4f, x, getHeight() * 3 / 4f, paint);
        }
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
    }
}
