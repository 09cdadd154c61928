/*
 * Draws a candlestick chart with a volume band below it, from a KLineData holding entities, dates,
 * price and volume bounds and a line count. onDraw runs three passes in order: drawBaseCoordinate
 * computes the layout fields (left and right X, split-line Y values, volume band Y), and
 * drawKLines and drawMALines then read them. When isTouchMode is set, one-finger drags and flings
 * become scroll offsets handed to a KLineDataProvider, which replaces the data. Two-finger pinches
 * change the candle width, clamped between 12 and 36 px. It also answers a cross-hair view's
 * queries by mapping an X coordinate to the candle under it.
 */
package com.welvarel.android.graphic.kline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.welvarel.android.model.graphic.kline.KLineData;
import com.welvarel.android.model.graphic.kline.KLineDate;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.utils.Loger;

public class SimpleKLineView extends View implements KLineCrossView.KLineCrossBuilder {
    private static final String TAG = "SimpleKLineViewTouch";

    /**
     * 四周边距占视图的百分比
     */
    public static final float TOTAL_MARGIN_PERCENT = 0.02f;
    /**
     * 左显示文字百分比
     */
    public static final float LEFT_TEXT_PERCENT = 0.10f;
    /**
     * 底部显示文字百分比
     */
    public static final float BOTTOM_TEXT_PERCENT = 0.1f;
    /**
     * 底部显示成交量百分比
     */
    public static final float BOTTOM_VOLUME_PERCENT = 0.15f;
    /**
     * Bounds for minCandleWidth: onKLineZoom clamps the width into 12..36 px.
     */
    public static final float MIN_CANDLE_WIDTH = 12;
    public static final float MAX_CANDLE_WIDTH = 36;
    /**
     * 间隙的宽度
     */
    public static final float CANDLE_GAP_WIDTH = 4;
    /**
     * Off by default; while false, onTouchEvent consumes every event without tracking velocity,
     * scrolling or zooming.
     */
    public boolean isTouchMode = false;

    /* 红涨绿跌标志颜色 */
    private int mRedColor = Color.RED;
    private int mGreenColor = Color.parseColor("#249500");

    /* 分别是ma5,10,20的颜色 */
    private int mMA5Color = Color.rgb(33, 23, 35);
    private int mMA10Color = Color.rgb(0, 0, 0);
    private int mMA20Color = Color.rgb(0, 0, 0);

    /* 坐标系颜色 */
    private int mCoordinateColor = Color.rgb(45, 57, 69);

    /* 均线颜色 */
    private int mAverageColor = Color.rgb(255, 255, 255);

    /* K线宽度，最小为12 */
    private float minCandleWidth;
    /* K线图属性 */
    private Paint mCoordinatePaint;
    private Paint mCandleRedPaint;
    private Paint mCandleGreenPaint;
    private Paint mMALinePaint;
    private Paint mVLinePaint;
    private Paint mTextPaint;
    private Paint mAveragePaint;
    /**
     * Stroke width of the high-low wick; it is also added to the candle paints' starting stroke
     * width.
     */
    private float mVLineWidth = 1f;
    private KLineData mKLineData;

    /*
     * 坐标系属性
     */
    private float mStartX;
    /* 蜡烛图的高、宽 */
    private float mKLineHeight;
    private float mKLineWidth;
    /* 各个蜡烛之间的距离 */
    private float mBaseHorizontalSplit;
    private float mEndX;

    private KLineDataProvider provider;
    private Scroller scroller;
    static final int NONE = 0;// 空闲状态
    static final int DRAG = 1;// 单指拖动
    static final int ZOOM = 2;// 双指放大缩小
    private int mode = NONE;// 标记手势类型
    private PointF start = new PointF();
    private float oldDist;
    /**
     * Scroll offset passed to the provider: positive when the finger has moved left of where it
     * went down. It is also the start X of a fling.
     */
    private float currentX;
    private float upX;// 抬起时X
    /**
     * X of the ACTION_DOWN that started the current drag; drag and fling offsets are measured from
     * it.
     */
    private float oldPositionX;

    private VelocityTracker velocityTracker;// 手指移动速度跟踪辅助类
    /**
     * Written by drawBaseCoordinate on every draw and read by drawKLines and drawMALines: the
     * price area runs from mTopSplitLineY down to mBottomSplitLineY, and the volume band from
     * mVolumeTopY down to mVolumeBottomY.
     */
    private float mBottomSplitLineY;
    private float mTopSplitLineY;
    private float mVolumeBottomY;
    private float mVolumeTopY;

    public SimpleKLineView(Context context) {
        super(context);
        initView();
    }

    public SimpleKLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleKLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Called by each constructor. Creates the paints reused on every draw and the Scroller used
     * for flings; minCandleWidth starts at the minimum of 12.
     */
    private void initView() {

        minCandleWidth = MIN_CANDLE_WIDTH;

        mCoordinatePaint = new Paint();
        mCoordinatePaint.setAntiAlias(true);
        mCoordinatePaint.setTextSize(20);
        mCoordinatePaint.setColor(mCoordinateColor);

        /* 初始化K线画笔 */
        mCandleRedPaint = new Paint();
        mCandleRedPaint.setAntiAlias(true);
        mCandleRedPaint.setStyle(Paint.Style.STROKE);
        mCandleRedPaint.setColor(mRedColor);
        // 设置画笔的宽度与蜡烛宽度相等：因为蜡烛两侧的线是通过绘制直线实现的
        mCandleRedPaint.setStrokeWidth(minCandleWidth + mVLineWidth);

        mCandleGreenPaint = new Paint();
        mCandleGreenPaint.setAntiAlias(true);
        mCandleGreenPaint.setStyle(Paint.Style.STROKE);
        mCandleGreenPaint.setColor(mGreenColor);
        mCandleGreenPaint.setStrokeWidth(minCandleWidth + mVLineWidth);

		/* 开高低收画笔 */
        mVLinePaint = new Paint();
        mVLinePaint.setAntiAlias(true);
        mVLinePaint.setStyle(Paint.Style.STROKE);
        mVLinePaint.setStrokeWidth(mVLineWidth);

		/* 均线画笔 */
        mMALinePaint = new Paint();
        mMALinePaint.setAntiAlias(true);
        mMALinePaint.setStyle(Paint.Style.STROKE);
        // Draws 10 px of line and leaves a 10 px gap, so the moving-average lines are dashed.
        PathEffect effects = new DashPathEffect(new float[]{10, 10}, 0);
        mMALinePaint.setPathEffect(effects);
        mMALinePaint.setStrokeWidth(2);

        /* 初始化文字画笔 */
        mTextPaint = new Paint();
        mTextPaint.setTextSize(12f);
        mTextPaint.setColor(Color.WHITE);

        scroller = new Scroller(getContext());
    }

    /**
     * Replaces the whole data set and schedules a redraw; passing null makes onDraw draw nothing.
     */
    public void setKLineData(KLineData kLineData) {
        this.mKLineData = kLineData;
        invalidate();
    }

    /**
     * The provider is consulted only from onKLineScroll; without one, drags and flings leave the
     * data unchanged.
     */
    public void setDataProvider(KLineDataProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long on = System.currentTimeMillis();
        // Order matters: drawBaseCoordinate sets mStartX, mKLineHeight and the split-line Y fields
        // the next two passes read, and drawKLines sets mBaseHorizontalSplit, which drawMALines
        // uses.
        if (mKLineData != null) {
            /* 画出基本的坐标轴 */
            drawBaseCoordinate(canvas);
			/* 绘制k线 */
            drawKLines(canvas);
			/* 绘制均线 */
            drawMALines(canvas);
            Loger.e("KLineCandleView", "onDraw() time: " + (System.currentTimeMillis() - on));

        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isTouchMode) {
            return true;
        }

        // The tracker is obtained lazily on the first event of a gesture and recycled when a drag
        // ends, so each drag measures its own velocity.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // 向VelocityTracker添加MotionEvent
        velocityTracker.addMovement(event);

        // Masking the action lets a second finger's pointer-down and pointer-up be told apart from
        // the first finger's events.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:// 主点按下
                start.set(event.getX(), event.getY());
                Loger.d(TAG, "mode=DRAG");
                mode = DRAG;
                // The drag origin; each move computes its offset from here, not from the previous
                // move.
                oldPositionX = event.getX();
                break;
            case MotionEvent.ACTION_UP:// 手指离开屏幕
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == DRAG) {
                    // The fling starts at the last drag offset with the horizontal velocity in
                    // pixels per second, X limited to 0..Integer.MAX_VALUE and Y fixed at 0.
                    // computeScroll then feeds the scroller's positions back as scroll offsets.
                    upX = event.getX();
                    Loger.d(TAG, "upX: " + upX);
					/* 1000 即为一秒获取的像素 */
                    velocityTracker.computeCurrentVelocity(1000);
                    // 滑动
                    scroller.fling((int) currentX, 0, (int) velocityTracker.getXVelocity(), 0, 0,
                            Integer.MAX_VALUE, 0, 0);
                    // 释放
                    velocityTracker.recycle();
                    velocityTracker = null;
                    // 更新界面
                    invalidate();

                }
                mode = NONE;
                Loger.d(TAG, "mode=NONE");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:// 第二个点按下
                oldDist = spacing(event);
                Loger.d(TAG, "oldDist=" + oldDist);
                // Fingers closer than 10 px are not taken as a pinch, so the mode stays as it was.
                if (oldDist > 10f) {
                    mode = ZOOM;
                    Loger.d(TAG, "mode=ZOOM");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    Loger.d("22222", "event.getX(): " + event.getX());
                    // The offset grows as the finger moves left: down at 300 and now at 250 gives
                    // 50.
                    currentX = oldPositionX - event.getX();
                    onKLineScroll(currentX);

                }
                if (mode == ZOOM) {

                    float newDist = spacing(event);
                    Loger.d(TAG, "newDist=" + newDist);
                    // oldDist is not updated on moves, so each move passes the full spacing change
                    // since the second finger went down; a 100 px spread adds 2 px of width per
                    // move, within the clamp.
                    onKLineZoom(newDist - oldDist);
                }
                break;
        }
        return true;
    }

    /**
     * 画出基本的坐标：线，虚线
     *
     * @param canvas
     */
    private void drawBaseCoordinate(Canvas canvas) {
        /* 设置k线横坐标 */
        float mLineWidth = getMeasuredWidth();
        float mLineHeight = getMeasuredHeight();

        // Left edge at 14% of the width, leaving room for axis text, and right edge at 98%: a
        // width of 1000 gives 140 and 980.
        mStartX = mLineWidth * 0.14f;
        mEndX = mLineWidth * (1 - TOTAL_MARGIN_PERCENT);

		/* 画图区的头部线 */
        float mTopY = mLineHeight * TOTAL_MARGIN_PERCENT;
        // A header strip runs from 2% to 4% of the height, and a date strip from about 71% to 73%.
        // A height of 1000 puts lines at 20, 40, about 710 and 730.
        mTopSplitLineY = mLineHeight * TOTAL_MARGIN_PERCENT * 2;
        canvas.drawLine(mStartX, mTopY, mEndX, mTopY, mCoordinatePaint);
        canvas.drawLine(mStartX, mTopSplitLineY, mEndX, mTopSplitLineY, mCoordinatePaint);
		/* 画图区的底部线 */
        float mBottomTextY = mLineHeight * 0.73f;
         mBottomSplitLineY = mLineHeight * 0.7099999f;
        canvas.drawLine(mStartX, mBottomTextY, mEndX, mBottomTextY, mCoordinatePaint);
        canvas.drawLine(mStartX, mBottomSplitLineY, mEndX, mBottomSplitLineY, mCoordinatePaint);

        // 成交量区的上下线
         mVolumeTopY = mLineHeight * 0.83000004f;
         // The volume band spans 83% to 98% of the height, e.g. 830 to 980 for a height of 1000;
         // the gap from 73% to 83% holds the date labels.
         mVolumeBottomY = mLineHeight * ( 1 - TOTAL_MARGIN_PERCENT);
        canvas.drawLine(mStartX, mVolumeTopY, mEndX, mVolumeTopY, mCoordinatePaint);
        canvas.drawLine(mStartX, mVolumeBottomY, mEndX, mVolumeBottomY, mCoordinatePaint);

		/* 画图区的横坐标 */
         mKLineHeight = mBottomSplitLineY - mTopSplitLineY;
        // Three inner grid lines split the price area into four equal rows.
        for (int i = 1; i < 4; i++) {
            float mSplitY = mTopSplitLineY + i * (mKLineHeight / 4f);
            canvas.drawLine(mStartX, mSplitY, mEndX, mSplitY, mCoordinatePaint);
        }

		/* 画图区的上下左和右线 */
        canvas.drawLine(mStartX, mTopY, mStartX, mBottomTextY, mCoordinatePaint);
        canvas.drawLine(mEndX, mTopY, mEndX, mBottomTextY, mCoordinatePaint);
		/* 横坐标的文字 */
        float mTextHeight = (float) (Math.ceil(mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent) + 2);
        float mBottomTextBaseY = mBottomTextY + (mVolumeTopY - mBottomTextY - mTextHeight) / 2f;
        // The first date is drawn right-aligned at the right edge; this needs at least one date,
        // or get(0) throws.
        KLineDate date0 = mKLineData.dates.get(0);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(date0.date, mEndX, mBottomTextBaseY, mTextPaint);

        /* 成交量 */
        canvas.drawLine(mStartX, mVolumeTopY, mStartX, mVolumeBottomY, mCoordinatePaint);
        canvas.drawLine(mEndX, mVolumeTopY, mEndX, mVolumeBottomY, mCoordinatePaint);

		/* 写上列分割线时的x轴坐标 */
        // 之所以从1开始，是因为0是以文字显示起始时间的
        mKLineWidth = mEndX - mStartX;
        for (int i = 1; i < mKLineData.dates.size(); i++) {
            KLineDate date = mKLineData.dates.get(i);

            // Each divider is measured leftward from mEndX by position over lineCounts of the plot
            // width. It crosses the header, price area and volume band, and its date text is
            // centred on it.
            float mSplitBaseX = mEndX - date.position / mKLineData.lineCounts * mKLineWidth;
            canvas.drawLine(mSplitBaseX, mTopY, mSplitBaseX, mBottomTextY, mCoordinatePaint);
            canvas.drawLine(mSplitBaseX, mVolumeTopY, mSplitBaseX, mVolumeBottomY, mCoordinatePaint);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(date.date, mSplitBaseX, mBottomTextBaseY, mTextPaint);
        }
    }

    /**
     * 画出k线
     *
     * @param canvas
     */
    private void drawKLines(Canvas canvas) {
        // Prices are measured upward from the price area's bottom line.
        float mTopY = mBottomSplitLineY;
        float xTemp;
        float mSplitx;
        float mCandleVerticalLineX;
        float mCandleVerticalLineOpenCloseEndY;
        float mCandleVerticalLineStartY;
        float mCandleVerticalLineCloseOpenEndY;
        float mVolumeVerticalLineEndY;
        // Candle pitch is width plus the 4 px gap, and candle i is centred at mStartX + i*pitch +
        // width/2: width 12 gives pitch 16 and candle 2 centred at mStartX + 38.
        mBaseHorizontalSplit = minCandleWidth + CANDLE_GAP_WIDTH;
        KLineEntity kLineEntity;
        for (int i = 0; i < mKLineData.entities.size(); i++) {
            xTemp = mStartX + i * mBaseHorizontalSplit + minCandleWidth / 2f;

            int pointIndex = i;
            if (pointIndex < 0) {
                pointIndex = 0;
            }
            kLineEntity = mKLineData.entities.get(pointIndex);

            // 换算成坐标点
            float percentValue = (mKLineHeight / (mKLineData.maxValue - mKLineData.minValue));
            // In both branches the body path runs from the higher price's Y to the lower one's; a
            // close equal to the open takes the falling branch.
            if (kLineEntity.close > kLineEntity.open) {
                mCandleVerticalLineOpenCloseEndY = mTopY - (kLineEntity.close - mKLineData.minValue) * percentValue;
                mCandleVerticalLineCloseOpenEndY = mTopY - (kLineEntity.open - mKLineData.minValue) * percentValue;
            } else {
                mCandleVerticalLineOpenCloseEndY = mTopY - (kLineEntity.open - mKLineData.minValue) * percentValue;
                mCandleVerticalLineCloseOpenEndY = mTopY - (kLineEntity.close - mKLineData.minValue) * percentValue;
            }
            mSplitx = xTemp;
            // 绘制实体
            Path path = new Path();
            path.moveTo(mSplitx, mCandleVerticalLineOpenCloseEndY);
            path.lineTo(mSplitx, mCandleVerticalLineCloseOpenEndY);

            // 绘制一条线
            mCandleVerticalLineX = mSplitx;
            mCandleVerticalLineStartY = mTopY - (kLineEntity.high - mKLineData.minValue) * percentValue;
            float mCandleVerticalLineEndY = mTopY - (kLineEntity.low - mKLineData.minValue) * percentValue;
            Path verticalPath = new Path();
            verticalPath.moveTo(mCandleVerticalLineX, mCandleVerticalLineStartY);
            verticalPath.lineTo(mCandleVerticalLineX, mCandleVerticalLineEndY);

            // The volume bar rises from mVolumeBottomY by volume over maxVolume of the band
            // height, so maxVolume must not be zero.
            mVolumeVerticalLineEndY = mVolumeBottomY - kLineEntity.volume / mKLineData.maxVolume *
                    (mVolumeBottomY-mVolumeTopY);
            // Rising candles use the red paints and all others the green ones. The wick uses the
            // platform RED or GREEN, while the body and volume bar use mRedColor or mGreenColor.
            if (kLineEntity.close > kLineEntity.open) {
                // 涨则画红色
                mVLinePaint.setColor(Color.RED);
                canvas.drawPath(verticalPath, mVLinePaint);
                // The stroke width is reset for each candle so zoom changes to minCandleWidth take
                // effect; the volume bar uses the same width.
                mCandleRedPaint.setStrokeWidth(minCandleWidth);
                canvas.drawPath(path, mCandleRedPaint);
                // 画量
                canvas.drawLine(mSplitx, mVolumeVerticalLineEndY, mSplitx,mVolumeBottomY, mCandleRedPaint);
            } else {
                // 跌则画绿色
                mVLinePaint.setColor(Color.GREEN);
                canvas.drawPath(verticalPath, mVLinePaint);
                mCandleGreenPaint.setStrokeWidth(minCandleWidth);
                canvas.drawPath(path, mCandleGreenPaint);
                // 画量
                canvas.drawLine(mSplitx, mVolumeVerticalLineEndY, mSplitx,mVolumeBottomY, mCandleGreenPaint);
            }

        }

    }

    /**
     * 在图上面绘制均线
     *
     * @param canvas
     */
    private void drawMALines(Canvas canvas) {
        float mSplitx;
        float mMA5 = 0;
        float mMA10 = 0;
        float mMA20 = 0;
        float mA5Y0 = 0;
        float mA10Y0 = 0;
        float mA20Y0 = 0;
        KLineEntity pointValue;
        Path ma5Path = new Path();
        Path ma10Path = new Path();
        Path ma20Path = new Path();
        boolean ma5StartFlag = false;
        boolean ma10StartFlag = false;
        boolean ma20StartFlag = false;
        for (int i = 0; i < mKLineData.entities.size(); i++) {
            int pointIndex = i;
            if (pointIndex < 0) {
                pointIndex = 0;
            }
            pointValue = mKLineData.entities.get(pointIndex);
            // 换算成坐标点
            float mPercentValue = mKLineHeight / (mKLineData.maxValue - mKLineData.minValue);
            mSplitx = mStartX + i * mBaseHorizontalSplit + minCandleWidth / 2f;

            // 计算并绘制五日平均线
            mMA5 = pointValue.ma5;

            // 绘制五日线
            mA5Y0 = mBottomSplitLineY - (mMA5 - mKLineData.minValue) * mPercentValue;
            // Only points with a Y above 0 are added. A skipped point does not break the line,
            // because the next kept point joins the previous one; the first kept point starts the
            // path with moveTo.
            if (mA5Y0 > 0) {
                if (ma5StartFlag) {
                    ma5Path.lineTo(mSplitx,  mA5Y0);
                } else {
                    ma5Path.moveTo(mSplitx,mA5Y0);
                    ma5StartFlag = true;
                }
            }
            // 计算并绘制十日平均线
            mMA10 = pointValue.ma10;
            // 绘制十日线
            mA10Y0 = mBottomSplitLineY - (mMA10 - mKLineData.minValue) * mPercentValue;
            if (mA10Y0 > 0) {
                if (ma10StartFlag) {
                    ma10Path.lineTo(mSplitx,  mA10Y0);
                } else {
                    ma10Path.moveTo(mSplitx,mA10Y0);
                    ma10StartFlag = true;
                }
            }

            // 计算并绘制二十日平均线
            mMA20 = pointValue.ma20;
            // 绘制二十日线
            mA20Y0 = mBottomSplitLineY - (mMA20 - mKLineData.minValue) * mPercentValue;
            if (mA20Y0 > 0) {
                if (ma20StartFlag) {
                    ma20Path.lineTo(mSplitx, mA20Y0);
                } else {
                    ma20Path.moveTo(mSplitx, mA20Y0);
                    ma20StartFlag = true;
                }
            }
        }
        // The paint colour is switched before each path: MA5 is red, MA10 yellow and MA20 blue.
        mMALinePaint.setColor(Color.RED);
        canvas.drawPath(ma5Path,mMALinePaint);
        mMALinePaint.setColor(Color.YELLOW);
        canvas.drawPath(ma10Path,mMALinePaint);
        mMALinePaint.setColor(Color.BLUE);
        canvas.drawPath(ma20Path, mMALinePaint);

    }

    /**
     * Maps a screen X to the candle whose slot contains it; the index is the whole number of
     * pitches from mStartX, e.g. mStartX + 40 with pitch 16 gives 2. X outside mStartX..mEndX,
     * missing data or an index past the last entity gives null.
     */
    private KLineEntity getEntityByX(float currentX) {
        if (currentX >= mStartX && currentX <= mEndX) {
            int index = (int) ((currentX - mStartX) / mBaseHorizontalSplit);
            if (mKLineData == null || mKLineData.entities == null || index >= mKLineData.entities.size()) {
                return null;
            }
            return mKLineData.entities.get(index);
        }
        return null;
    }

    /**
     * Returns the open price of the candle under X, not a pixel Y, or -100 when no candle is
     * there.
     */
    @Override
    public float getTouchY(float currentX) {
        KLineEntity KLineEntity = getEntityByX(currentX);
        if (null != KLineEntity) {
            return KLineEntity.open;
        }
        return -100;
    }

    /**
     * No text is supplied for any position.
     */
    @Override
    public String getTouchText(float currentX) {
        return null;
    }


    // 在view中复写该方法实现视图的滑动
    @Override
    public void computeScroll() {
        // While a fling runs, each frame turns the scroller's X into a scroll offset for the
        // provider and requests another frame. The loop ends when computeScrollOffset returns
        // false.
        if (scroller.computeScrollOffset()) {
            // 当前X 为原先值减去滑动后的坐标值
            currentX = oldPositionX - (upX + scroller.getCurrX());
            onKLineScroll(currentX);
            invalidate();
        }
    }

    /**
     * 两点的距离
     */
    private float spacing(MotionEvent event) {
        // Requires at least two pointers; it is called only after ACTION_POINTER_DOWN and in ZOOM
        // mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }


    /**
     * Swaps in the provider's data for the offset and redraws; with no provider the call does
     * nothing, and a null result leaves nothing drawn.
     */
    public void onKLineScroll(float position) {
        if (provider != null) {
            mKLineData = provider.getOffsetData(position);
            invalidate();
        }
    }

    /**
     * Changes candle width by 2 px per 100 px of spread, e.g. +50 gives +1 px and -50 gives -1 px,
     * then clamps it to 12..36.
     */
    public void onKLineZoom(float position) {
        minCandleWidth += 2 * (position / 100f);
        if (minCandleWidth < MIN_CANDLE_WIDTH) {
            minCandleWidth = MIN_CANDLE_WIDTH;
        } else if (minCandleWidth > MAX_CANDLE_WIDTH) {
            minCandleWidth = MAX_CANDLE_WIDTH;
        }
        invalidate();
    }

    /**
     * Supplies the data to show at a scroll position. Called during a drag, and from computeScroll
     * during a fling.
     */
    public interface KLineDataProvider {
        KLineData getOffsetData(float position);
    }
}
