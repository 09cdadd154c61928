/*
 * Draws a crosshair over the minute chart while the user touches it, and reports the touched point
 * to a listener. Touch events record the finger's x and ask for a redraw. onDraw then asks the
 * MinuteCrossBuilder for the y and the data point at that x, draws both lines and calls the
 * OnTouchChangeListener, so the listener is notified only as often as the view redraws. No line is
 * drawn until a builder is set, and onMeasure must run first so the line bounds exist.
 */
package com.welvarel.android.graphic.minute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvarel.android.cotroller.graphic.StockGraphicUtil;
import com.welvarel.android.model.graphic.minute.MinuteEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * minute touch view
 */

public class MinuteTouchView extends View {
    /**
     * Margin fraction used for the line bounds; with a width of 1000 the horizontal line runs from
     * x=20 to x=980.
     */
    public static final float TOTAL_MARGIN_PERCENT = 0.02f;

    public static final float BOTTOM_TEXT_PERCENT = 0.1f;
    public static final float TOP_TEXT_PERCENT = 0.1f;
    public static final float BOTTOM_VOLUME_PERCENT = 0.15f;

    private Paint paint;

    private float viewWidth;
    private float viewHeight;

    private float mTopLineY;
    private float mBottomSplitLineY;
    private float mStartX;
    private float mEndX;

    private boolean mShowCrossLine = false;
    private float currentX;
    private long lastTime = 0;

    private MinuteCrossBuilder builder;

    private StockMinuteView.OnTouchChangeListener listener;

    public MinuteTouchView(Context context) {
        super(context);
        initView();
    }

    public MinuteTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MinuteTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are taken as the view's size whatever the measure mode is.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        this.setMeasuredDimension((int) viewWidth,
                (int) viewHeight);

        // Bounds for both cross lines are recomputed on each measure, so they follow size changes.
        mStartX = viewWidth * TOTAL_MARGIN_PERCENT;
        mEndX = viewWidth * (1 - TOTAL_MARGIN_PERCENT);
        mTopLineY = viewHeight * TOTAL_MARGIN_PERCENT * 2 + TOP_TEXT_PERCENT;
        mBottomSplitLineY = viewHeight * (1 - TOTAL_MARGIN_PERCENT);
    }

    public void setMinuteCrossBuilder(MinuteCrossBuilder builder) {
        this.builder = builder;
    }

    public void setOnTouchChangeListener(StockMinuteView.OnTouchChangeListener listener) {
        this.listener = listener;
    }

    private void initView() {
        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // Alpha 100 of 255 makes the crosshair a translucent light gray with a 2-pixel stroke.
        paint.setColor(Color.argb(100, 244, 244, 244));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mShowCrossLine && builder != null) {
            // A y of zero or less means the builder has no point for this x; then nothing is drawn
            // and the listener is not called.
            float currentY = builder.getTouchY(currentX);
            if (currentY > 0) {
                canvas.drawLine(currentX, mTopLineY, currentX, mBottomSplitLineY, paint);
                canvas.drawLine(mStartX, currentY, mEndX, currentY, paint);

                MinuteEntity entity = builder.getTouchEntity(currentX);
                float preClose = builder.getPreClose();
                if (listener != null && entity != null) {
                    float diff;
                    // diff carries only the direction against the previous close (+0.1 above, 0
                    // equal, -0.1 below), not the price difference.
                    if (entity.price > preClose) {
                        diff = 0.1f;
                    } else if (entity.price == preClose) {
                        diff = 0.0f;
                    } else {
                        diff = -0.1f;
                    }

                    // entity.date packs hour*100+minute, so 1030 gives hour 10 and minute 30; the
                    // shared date object is reused on every draw and only its time fields change.
                    date.setHours(entity.date / 100);
                    date.setMinutes(entity.date % 100);
                    String change = "";
                    // In five-day mode the change text stays empty; otherwise it is the percent
                    // change from the previous close, e.g. price 10.5 over preClose 10 passes 5 to
                    // formatPrice and then appends "%".
                    if (!builder.getIsFiveDay()) {
                        change = StockGraphicUtil.formatPrice(
                                (((entity.price - preClose) / preClose) * 100));
                        change += "%";
                    }
                    listener.onTouchChanged(entity.price, change, entity.volume, diff, time.format(date));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press shows the line and redraws at once.
                mShowCrossLine = true;
                currentX = event.getX();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                // Moves update currentX every time but redraw at most once per 60 ms, which also
                // limits listener calls, since those come from onDraw.
                if (System.currentTimeMillis() - lastTime > 60) {
                    invalidate();
                    lastTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel hide the line, tell the listener the touch ended, and redraw
                // to clear the crosshair.
                mShowCrossLine = false;
                if (listener != null) {
                    listener.onReleaseTouch();
                }
                invalidate();
                break;
            default:
                break;
        }
        // Returning true for every action, including the press, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    /**
     * Shared by every onDraw call; the time is formatted as two-digit hour and minute.
     */
    DateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
    Date date = new Date();

    /**
     * Supplies the y position, data point, previous close and five-day flag the crosshair needs;
     * StockMinuteView passes its LandscapeMinuteGraphic as this.
     */
    public interface MinuteCrossBuilder {
        public float getTouchY(float x);

        public MinuteEntity getTouchEntity(float x);

        public float getPreClose();

        public boolean getIsFiveDay();
    }


}
