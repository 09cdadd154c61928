/*
 * Draws a single vertical line at the touched x inside a fixed-inset chart area and reports where
 * it went. Touches inside the area store the x and request redraws, throttled during moves. onDraw
 * maps the stored x through the coordinate's getLineX, draws the line from the top inset to the
 * bottom inset, and passes the mapped x to the OnCrossXChangedListener. Lift or cancel asks the
 * OnCrossListener to dismiss the view. Nothing is drawn until setCoordinate has been called.
 */
package com.welvarel.android.graphic.kline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LandscapeKLineCross extends View {

    private OnCrossListener mCrossListener;

    private OnCrossXChangedListener mCrossXListener;

    private Paint mCLinePaint;

    private LandScapeKLineCoordinate mCoordinate;

    /**
     * Left X position of K-line. K线区域左边X位置
     */
    private float mKLineLeftX;

    /**
     * Right X position of K-Line. K线区域右边X位置
     */
    private float mKLineRightX;

    /**
     * Top Y Position of K-Line. K线区域顶端Y位置
     */
    private float mKLineTopY;

    /**
     * Bottom Y Position of K-Line Volume. K线成交量区域底端Y位置
     */
    private float mVolumeBottomY;

    /**
     * The Width of Canvas. Canvas的宽度
     */
    private int mCanvasWidth;

    /**
     * The Height of Canvas. Canvas的高度
     */
    private int mCanvasHeight;

    /**
     * Current X position of touch event. 当前触摸事件位置的X位置
     */
    private float currentX;

    private long lastTime = 0;

    public void setCoordinate(LandScapeKLineCoordinate coordinate) {
        this.mCoordinate = coordinate;
    }

    public void setCrossXListener(OnCrossXChangedListener listener) {
        mCrossXListener = listener;
    }

    public void setCrossListener(OnCrossListener crossListener) {
        mCrossListener = crossListener;
    }

    public LandscapeKLineCross(Context context) {
        super(context);
        init();
    }

    public LandscapeKLineCross(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LandscapeKLineCross(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mCLinePaint = new Paint();
        mCLinePaint.setAntiAlias(true);
        mCLinePaint.setDither(true);
        mCLinePaint.setStyle(Paint.Style.STROKE);
        mCLinePaint.setStrokeWidth(1);
        mCLinePaint.setColor(Color.parseColor("#FFFFFF"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each spec's size is used whatever its mode, so the view takes all the space it is
        // offered.
        mCanvasWidth = MeasureSpec.getSize(widthMeasureSpec);
        mCanvasHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mCanvasWidth, mCanvasHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The chart area is a fixed inset recomputed on each draw: an 800 by 400 canvas gives x
        // from 30 to 770 and y from 45 to 370. Until the first draw these bounds are zero, so
        // inScope rejects any touch with a positive x or y.
        mKLineLeftX = 30;
        mKLineRightX = mCanvasWidth - 30;
        mKLineTopY = 45;
        mVolumeBottomY = mCanvasHeight - 30;
        if (mCoordinate != null) {
            // Before any touch currentX is 0, so the first draw places the line at getLineX(0).
            float drawX = mCoordinate.getLineX(currentX);
            canvas.drawLine(drawX, mKLineTopY, drawX, mVolumeBottomY, mCLinePaint);
            if (mCrossXListener != null) {
                mCrossXListener.onCrossXChanged(drawX);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    private boolean invalidate = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
            if (invalidate) return false;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down outside the area keeps the last x and skips the redraw.
                    if (inScope(ev.getX(), ev.getY())) {
                        currentX = ev.getX();
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (inScope(ev.getX(), ev.getY())) {
                        currentX = ev.getX();
                        // Moves inside the area update x every time but redraw at most once per 60
                        // ms.
                        if (System.currentTimeMillis() - lastTime > 60) {
                            invalidate();
                            lastTime = System.currentTimeMillis();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Lifting the finger asks the listener to hide the cross; the coordinate does
                    // this by setting the view GONE until the next touch shows it.
                    if (mCrossListener != null) mCrossListener.onCrossDismiss();
                    invalidate();
                    break;
            }
        // Returning true keeps the gesture on this view, so moves that leave the area are still
        // delivered and ignored.
        return true;
    }

    /**
     * Bounds are inclusive: a touch exactly on an edge counts as inside.
     */
    private boolean inScope(float pX, float pY) {
        if (pX < mKLineLeftX) return false;
        if (pX > mKLineRightX) return false;
        if (pY < mKLineTopY) return false;
        if (pY > mVolumeBottomY) return false;
        return true;
    }


    public interface OnCrossXChangedListener {
        void onCrossXChanged(float crossX);
    }

    /**
     * Implemented by LandScapeKLineCoordinate, which toggles this view's visibility in response.
     */
    public interface OnCrossListener {
        void onCrossShow();

        void onCrossDismiss();
    }
}
