/*
 * Lays its children side by side from left to right and lets the user drag and fling horizontally
 * across them. onMeasure records each child's left edge in viewPoints, and onLayout places the
 * children at those edges. onTouchEvent feeds every event into a VelocityTracker and scrolls by
 * the finger delta on each move. On release, a fast enough horizontal velocity starts a Scroller
 * fling, which computeScroll advances frame by frame. onLayout reads viewPoints by child index, so
 * it depends on onMeasure having filled the list for the current children.
 */
package com.welvarel.android.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class VelocityTrackerView extends ViewGroup {
  public static final String TAG = "VelocityTrackerView";



  private Scroller mScroller;
  private VelocityTracker mVelocityTracker;
  private int mMinimumVelocity;
  private int mMaximumVelocity;
  private int mPointerId;

  /**
   * Called on ACTION_DOWN so each gesture measures velocity from a fresh sample rather than from a
   * previous gesture.
   */
  private void initOrResetVelocityTracker() {
    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    } else {
      mVelocityTracker.clear();
    }
  }

  public VelocityTrackerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initScrollView();
    // viewPoints is only allocated here; onMeasure clears and refills it on every pass.
    viewPoints = new ArrayList<Position>();
  }

  /**
   * init VelocityTracker
   */
  private void initVelocityTrackerIfNotExists() {
    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }
  }

  /**
   * recycle VelocityTracker
   */
  private void recycleVelocityTracker() {
    if (mVelocityTracker != null) {
      // After recycling, the field is nulled so the next touch event obtains a new tracker instead
      // of using a released one.
      mVelocityTracker.recycle();
      mVelocityTracker = null;
    }
  }

  private void initScrollView() {
    mScroller = new Scroller(getContext());
    setFocusable(true);
    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    setWillNotDraw(false);
    final ViewConfiguration configuration = ViewConfiguration.get(getContext());
    // Both limits are in pixels per second, scaled for screen density, and bound the fling
    // decision in onTouchEvent.
    mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A spec of 0 is UNSPECIFIED mode with size 0, so each child measures at its own preferred
    // size.
    measureChildren(0, 0);
    viewPoints.clear();
    for (int i = 0; i < getChildCount(); i++) {
      View v = getChildAt(i);
      if (i == 0) {
        Position p = new Position();
        p.view = v;
        p.x = 0;
        p.y = 0;
        viewPoints.add(p);
      } else {
        Position p = new Position();
        p.view = v;
        p.y = 0;
        // Each child starts where the previous one ends; measured widths 100 and 150 give left
        // edges 0, 100 and 250.
        int x = viewPoints.get(i - 1).x;
        p.x = viewPoints.get(i - 1).view.getMeasuredWidth() + x;
        viewPoints.add(p);
      }
    }
    // The container's own size still comes from the parent's specs, not from the total width of
    // the children.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      final View child = getChildAt(i);
      child.setVisibility(VISIBLE);
      Position p = viewPoints.get(i);
      child.layout(p.x, p.y, p.x + child.getMeasuredWidth(), p.y + child.getMeasuredHeight());
      // Children alternate between two background colors by index parity.
      if (i % 2 == 1) {
        child.setBackgroundColor(Color.parseColor("#FF666633"));
      } else {
        child.setBackgroundColor(Color.parseColor("#FFaa1122"));
      }
    }
  }

  /**
   * X of the previous touch event, used to turn each move into a scroll delta.
   */
  float mLastMotionX;

  @Override public boolean onTouchEvent(android.view.MotionEvent event) {
    // The tracker may have been recycled by an earlier UP or CANCEL, so it is recreated before the
    // event is recorded.
    initVelocityTrackerIfNotExists();
    mVelocityTracker.addMovement(event);
    float x = event.getX();
    event.getY();
    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
      mPointerId = event.getPointerId(0);
      initOrResetVelocityTracker();
      // A touch down stops any running fling so the finger takes over at the current scroll
      // position.
      if (!mScroller.isFinished()) {
        mScroller.abortAnimation();
      }
      mLastMotionX = x;
    } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
      // Units of 1000 give pixels per second, capped at the maximum fling velocity.
      mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
      int velocityX = (int) mVelocityTracker.getXVelocity(mPointerId);
      if (Math.abs(velocityX) > mMinimumVelocity && getChildCount() > 0) {
        // Velocity is negated because the scroll offset moves opposite to the finger: a leftward
        // swipe has negative velocityX and must increase scrollX.
        fling(-velocityX);
      }
      recycleVelocityTracker();
    } else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
      // Moving the finger 20 px left gives deltaX 20, which scrolls the content left and reveals
      // children further right.
      int deltaX = (int) (mLastMotionX - x);
      mLastMotionX = x;
      scrollBy(deltaX, 0);
    } else if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
      recycleVelocityTracker();
    }
    return true;
  }

  public void fling(int velocityX) {
    if (getChildCount() > 0) {
      // The fling is clamped to scrollX between 0 and 10000 and keeps scrollY at 0.
      mScroller.fling(getScrollX(), getScrollY(), // start
          velocityX, 0, // velocities
          0, 10000, // x
          0, 0); // y
      // Invalidation triggers computeScroll, which drives the fling.
      postInvalidate();

    }
  }

  @Override public void computeScroll() {
    // computeScrollOffset is true while the fling runs; each step scrolls to the new offset and
    // requests another frame.
    if (mScroller.computeScrollOffset()) {
      getScrollX();
      getScrollY();
      int x = mScroller.getCurrX();
      int y = mScroller.getCurrY();

      scrollTo(x, y);

      // Keep on drawing until the animation has finished.
      postInvalidate();
    }
  }

  public ArrayList<Position> viewPoints;

  /**
   * Left and top coordinates computed for one child during measuring.
   */
  public class Position {
    int width;
    View view;
    int x;
    int y = 0;
  }
}
