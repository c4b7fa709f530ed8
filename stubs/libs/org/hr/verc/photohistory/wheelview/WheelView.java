/*
 * Stand-in for a wheel picker's WheelView (outside code not served by any registry): written from the
 * callers, a vertical wheel that shows its adapter's item views with the current item centred. A drag
 * or fling scrolls it item by item, it settles on the nearest item, and a tap reports the item hit.
 */
package org.hr.verc.photohistory.wheelview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_TIME_MS = 200;
    private static final int FLING_TIME_MS = 400;
    /** A fling travels as far as its start velocity would in this time. */
    private static final float FLING_SECONDS = 0.3f;

    private final LinearLayout itemsLayout;
    private final GestureDetector gestureDetector;
    private final Paint dividerPaint = new Paint();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private AbstractWheelAdapter adapter;
    private int currentItem;
    private int itemHeight;
    /** Pixels the wheel is scrolled past the current item (positive: towards the next items). */
    private float offset;
    private boolean scrolling;
    private ValueAnimator animator;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        dividerPaint.setColor(Color.GRAY);
        dividerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                scrollByPixels(distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                int target = clampItem(currentItem + Math.round((offset - velocityY * FLING_SECONDS) / itemHeight));
                animateBy((target - currentItem) * itemHeight - offset, FLING_TIME_MS);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = currentItem + Math.round((e.getY() - getHeight() / 2f + offset) / itemHeight);
                if (index >= 0 && index < getItemsCount()) {
                    for (OnWheelClickedListener listener : new ArrayList<>(clickingListeners)) {
                        listener.onItemClicked(WheelView.this, index);
                    }
                }
                return true;
            }
        });
    }

    public void setViewAdapter(AbstractWheelAdapter viewAdapter) {
        if (adapter != null) {
            adapter.dataChangedListener = null;
        }
        adapter = viewAdapter;
        adapter.dataChangedListener = this::rebuildItems;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        offset = 0;
        changeCurrentItem(clampItem(index));
        invalidate();
    }

    /** Scrolls by itemsToScroll items over timeMs (at once when timeMs is 0), reporting start and end. */
    public void scroll(int itemsToScroll, int timeMs) {
        stopAnimation();
        startScrolling();
        if (timeMs <= 0 || itemHeight == 0) {
            changeCurrentItem(clampItem(currentItem + itemsToScroll));
            finishScrolling();
        } else {
            animateBy(itemsToScroll * itemHeight - offset, timeMs);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clampItem(int index) {
        return Math.max(0, Math.min(index, getItemsCount() - 1));
    }

    /** Asks the adapter for every item view again (reusing the old ones) and lays them out. */
    private void rebuildItems() {
        int count = getItemsCount();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View cachedView = i < itemsLayout.getChildCount() ? itemsLayout.getChildAt(i) : null;
            views.add(adapter.getItem(i, cachedView, itemsLayout));
        }
        itemsLayout.removeAllViews();
        for (View view : views) {
            itemsLayout.addView(view);
        }
        currentItem = clampItem(currentItem);
        requestLayout();
        invalidate();
    }

    private void changeCurrentItem(int index) {
        if (index == currentItem) {
            return;
        }
        int oldItem = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldItem, index);
        }
    }

    private void scrollByPixels(float distance) {
        offset += distance;
        int target = clampItem(currentItem + Math.round(offset / itemHeight));
        offset -= (target - currentItem) * itemHeight;
        // The wheel stops at its first and last items.
        if ((target == 0 && offset < 0) || (target == getItemsCount() - 1 && offset > 0)) {
            offset = 0;
        }
        changeCurrentItem(target);
        invalidate();
    }

    private void animateBy(float distance, int timeMs) {
        stopAnimation();
        final float[] done = {0};
        animator = ValueAnimator.ofFloat(0, distance);
        animator.setDuration(timeMs);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            scrollByPixels(value - done[0]);
            done[0] = value;
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                finishScrolling();
            }
        });
        animator.start();
    }

    /** Stops a running animation without finishing the scroll (a new touch takes it over). */
    private void stopAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        offset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (itemHeight == 0) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A drag that was not flung settles on the nearest item.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling && animator == null) {
            animateBy(-offset, SETTLE_TIME_MS);
        }
        return true;
    }

    private void measureItems(int widthMeasureSpec) {
        itemsLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureItems(widthMeasureSpec);
        setMeasuredDimension(resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        measureItems(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, right - left, itemsLayout.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (itemHeight == 0) {
            return;
        }
        float centreTop = (getHeight() - itemHeight) / 2f;
        int saveCount = canvas.save();
        canvas.translate(0, centreTop - currentItem * itemHeight - offset);
        itemsLayout.draw(canvas);
        canvas.restoreToCount(saveCount);
        // Lines above and below the current item.
        canvas.drawLine(0, centreTop, getWidth(), centreTop, dividerPaint);
        canvas.drawLine(0, centreTop + itemHeight, getWidth(), centreTop + itemHeight, dividerPaint);
    }
}
