/*
 * Draws a landscape intraday price chart: a gridded price area with a dashed previous-close line,
 * a price line, an average line and date labels, plus a strip of volume bars below it. onDraw
 * always draws the grid first through drawBaseCoordinate, which stores the pixel bounds that every
 * later drawing step and touch lookup reads. It then shows a loading text, a state message, or the
 * data, chosen by isLoading and mState. Prices become y positions through getCurrentGraphicY,
 * whose scale depends on minuteData.type and on where the previous close sits against the high and
 * low. The MinuteCrossBuilder methods let a touch layer map an x coordinate to an entity and its
 * y, using the per-minute step mSplitX that is only set while data is drawn.
 */
package com.welvarel.android.graphic.minute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welvarel.android.R;
import com.welvarel.android.cotroller.graphic.StockGraphicUtil;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model.graphic.minute.MinuteData;
import com.welvarel.android.model.graphic.minute.MinuteDate;
import com.welvarel.android.model.graphic.minute.MinuteEntity;
import com.welvarel.android.utils.Loger;

/**
 * As a MinuteCrossBuilder, it answers touch queries from the layout fields stored by its own
 * drawing pass, so those answers follow the most recent onDraw.
 */
public class LandscapeMinuteGraphic extends View implements MinuteTouchView.MinuteCrossBuilder
{
    private MinuteData minuteData;

    //settings
    public static final int LINE_STROKE_WIDTH = 2;

    /**
     * Fraction of the width left empty on each side; also scales the top and bottom gaps in
     * drawBaseCoordinate.
     */
    public static final float TOTAL_MARGIN_PERCENT = 0.02f;
    public static final float TOP_TEXT_PERCENT = 0.1f;
    public static final float BOTTOM_TEXT_PERCENT = 0.1f;

    public static final float BOTTOM_VOLUME_PERCENT = 15 * 1.00f / 100;

    private int mLineColor = Color.rgb(15, 172, 246);
    private int mMAColor = Color.rgb(229, 195, 49);
    private int mCoordinateColor = Color.rgb(35, 35, 36);
    private int mLastCloseColor = Color.rgb(84, 146, 41);

    //other params
    private float mTopLineY;
    /**
     * Pixel bounds set in drawBaseCoordinate on every onDraw. The split lines bound the area that
     * price values map into, and the outer lines frame the grid.
     */
    private float mTopSplitLineY;
    private float mBottomLineY;
    private float mBottomSplitLineY;

    private float mStartX;
    private float mEndX;
    private float mSplitX;
    /**
     * mMLineWidth is the full drawable width. mMLineHeight is the distance between the two split
     * lines, which is the range price values are scaled into.
     */
    private float mMLineWidth;
    private float mMLineHeight;

    private float mVolumeTopY;
    private float mVolumeBottomY;

    /**
     * Reset at the start of each onDraw; drawMinutesLines adds each price point's y to it.
     */
    private float mTotalValue = 0f;

    private Paint mLinePaint;
    private Paint mMALinePaint;
    private Paint mLastClosePaint;
    private Paint mCoordinatePaint;
    private Paint mTextPaint;

    /**
     * A non-empty value makes onDraw show this text in place of the chart.
     */
    private String mState;

    private Context mContext;
    private boolean isLoading;

    public LandscapeMinuteGraphic(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    public LandscapeMinuteGraphic(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public LandscapeMinuteGraphic(Context context)
    {
        super(context);
        initView(context);
    }

    private void initView(Context context)
    {
        mContext = context;

        mCoordinatePaint = new Paint();
        mCoordinatePaint.setAntiAlias(true);
        mCoordinatePaint.setTextSize(20);
        mCoordinatePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        mCoordinatePaint.setColor(mCoordinateColor);

        mLastClosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLastClosePaint.setStyle(Paint.Style.STROKE);
        mLastClosePaint.setColor(mLastCloseColor);
        mLastClosePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        // The dashed previous-close line uses 8 px on and 8 px off, with a phase of
        // LINE_STROKE_WIDTH.
        PathEffect effects = new DashPathEffect(new float[]{8, 8, 8, 8}, LINE_STROKE_WIDTH);
        mLastClosePaint.setPathEffect(effects);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        mLinePaint.setColor(mLineColor);

        mMALinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMALinePaint.setAntiAlias(true);
        mMALinePaint.setStyle(Paint.Style.STROKE);
        mMALinePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        mMALinePaint.setColor(mMAColor);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(12);
        mTextPaint.setColor(mContext.getResources().getColor(R.color.sub_text_color));
    }

    /**
     * Takes the spec sizes as given, whatever the measure mode is, so the view fills exactly what
     * its parent offers.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mCanvasWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mCanvasHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mCanvasWidth, mCanvasHeight);
    }

    /**
     * Clears the loading flag and the state text so that the redraw takes the chart branch.
     */
    public void setMinuteData(MinuteData minuteData)
    {
        this.minuteData = minuteData;
        isLoading = false;
        mState = null;
        invalidate();
    }

    /**
     * Unlike setMinuteData, this does not call invalidate, so the message appears on the next
     * redraw.
     */
    public void setState(String state)
    {
        mState = state;
        isLoading = false;
    }

    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        long startTime = System.currentTimeMillis();
        // The grid is drawn before the branch because every later step reads the bounds it stores.
        mTotalValue = 0;

        drawBaseCoordinate(canvas);
        if (isLoading) {
            drawInitLoading(canvas);
        }
        else if (!TextUtils.isEmpty(mState)) {
            drawNoData(canvas);
        }
        else {
            // The data branch reads minuteData.dates, minuteData.entities and totalMinutes without
            // null checks, so setMinuteData must have supplied them.
            drawMinutesLines(canvas);
            drawVolumeLines(canvas);
        }

        Loger.e("KLineCandleView", "onDraw() time: " + (System.currentTimeMillis() - startTime));
    }

    private void drawInitLoading(Canvas canvas)
    {
        String state = mContext.getString(R.string.loading_label);
        mTextPaint.setTextSize(40);
        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        float textStartX = (viewWidth - mTextPaint.measureText(state)) / 2;
        // The ascent is negative, so the baseline lands half the ascent below the middle and the
        // text sits centred vertically. Each text method sets its own size on the shared
        // mTextPaint first.
        float baseLineY = (viewHeight - mTextPaint.getFontMetrics().ascent) / 2;

        canvas.drawText(state, textStartX, baseLineY, mTextPaint);
    }

    private void drawNoData(Canvas canvas)
    {
        mTextPaint.setTextSize(60);
        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        float textStartX = (viewWidth - mTextPaint.measureText(mState)) / 2;
        float baseLineY = (viewHeight - mTextPaint.getFontMetrics().ascent) / 2;

        canvas.drawText(mState, textStartX, baseLineY, mTextPaint);
    }

    /**
     * For a 1000x500 view: mStartX=20, mEndX=980, mTopLineY=20.1, mTopSplitLineY=30.1,
     * mBottomSplitLineY≈355, mBottomLineY=365, mVolumeTopY=415, mVolumeBottomY=490,
     * mMLineHeight≈324.9 and mMLineWidth=960.
     */
    private void drawBaseCoordinate(Canvas canvas)
    {
        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        //冗余空间
        mStartX = viewWidth * TOTAL_MARGIN_PERCENT;
        mEndX = viewWidth * (1f - TOTAL_MARGIN_PERCENT);

        //画顶部横向基准线
        mTopLineY = viewHeight * TOTAL_MARGIN_PERCENT * 2 + TOP_TEXT_PERCENT;
        mTopSplitLineY = viewHeight * TOTAL_MARGIN_PERCENT * 3 + TOP_TEXT_PERCENT;

        canvas.drawLine(mStartX, mTopLineY, mEndX, mTopLineY, mCoordinatePaint);
        canvas.drawLine(mStartX, mTopSplitLineY, mEndX, mTopSplitLineY, mCoordinatePaint);

        //画底部横向基准线
        mBottomLineY = 0.73f * viewHeight;
        // The split line sits just above the bottom line. Price values map between mTopSplitLineY
        // and this line.
        mBottomSplitLineY = 0.7099999f * viewHeight;

        canvas.drawLine(mStartX, mBottomLineY, mEndX, mBottomLineY, mCoordinatePaint);
        canvas.drawLine(mStartX, mBottomSplitLineY, mEndX, mBottomSplitLineY, mCoordinatePaint);

        //画成交量矩形
        mVolumeTopY = 0.83000004f * viewHeight;
        // The volume box runs from 83% of the height down to the bottom margin, and its four sides
        // are drawn below.
        mVolumeBottomY = viewHeight * (1f - TOTAL_MARGIN_PERCENT);
        canvas.drawLine(mStartX, mVolumeTopY, mEndX, mVolumeTopY, mCoordinatePaint);

        canvas.drawLine(mStartX, mVolumeBottomY, mEndX, mVolumeBottomY, mCoordinatePaint);
        canvas.drawLine(mStartX, mVolumeTopY, mStartX, mVolumeBottomY, mCoordinatePaint);

        canvas.drawLine(mEndX, mVolumeTopY, mEndX, mVolumeBottomY, mCoordinatePaint);

        mMLineHeight = mBottomSplitLineY - mTopSplitLineY;
        //画中间三条横线
        for (int i = 1; i < 4; i++) {
            float k = i * 1.00f;
            // This divides the price area into quarters. With mMLineHeight 324.9, the lines fall
            // at about 111.3, 192.5 and 273.7 in the example above.
            float startY = mTopSplitLineY + (mMLineHeight / 4f) * k;
            canvas.drawLine(mStartX, startY, mEndX, startY, mCoordinatePaint);
        }

        //画左右竖线
        canvas.drawLine(mStartX, mTopLineY, mStartX, mBottomLineY, mCoordinatePaint);
        canvas.drawLine(mEndX, mTopLineY, mEndX, mBottomLineY, mCoordinatePaint);

        //计算每条线的阶梯
        mMLineWidth = mEndX - mStartX;

        if (minuteData != null && minuteData.dates != null && minuteData.dates.size() == 0) {

        }
    }

    /**
     * Draws the date separators and labels, the previous-close line, the price and average paths,
     * and the side labels for percentage and price. It also stores mSplitX for touch lookups.
     */
    private void drawMinutesLines(Canvas canvas)
    {
        //画竖线
        if (minuteData.dates.size() > 1) {
            mTextPaint.setTextSize(24);
            float baseTextHeight = mTextPaint.getFontMetrics().top;
            // The font top is negative, so the labels hang below mBottomLineY by the text height
            // plus 20 px.
            float baseLineY = mBottomLineY - baseTextHeight + 20;
            int size = minuteData.dates.size();
            // In five-day mode each day gets an equal slot of this width, and its label is centred
            // in the slot to the right of the day's separator.
            float baseLineStartWidth = mMLineWidth / size;

            int count = minuteData.dates.size();
            for (int i = 1; i < count; i++) {
                // In single-day mode the loop stops at index 4, so at most three inner separators
                // are drawn.
                if (!minuteData.isFiveDay && i == 4) {
                    break;
                }
                MinuteDate date = minuteData.dates.get(i);
                float lineX = mStartX + (date.position / minuteData.totalMinutes) * mMLineWidth;
                canvas.drawLine(lineX, mTopLineY, lineX, mBottomLineY, mCoordinatePaint);
                String text = minuteData.dates.get(i).date;
                float textWidth = mTextPaint.measureText(text);
                if (minuteData.isFiveDay) {
                    // Five-day labels are centred in the slot after the line; single-day labels
                    // are centred on the line itself.
                    canvas.drawText(text, lineX + (baseLineStartWidth - textWidth) / 2, baseLineY, mTextPaint);
                }
                else {
                    canvas.drawText(text, lineX - textWidth / 2, baseLineY, mTextPaint);
                }
            }

            if (minuteData.isFiveDay) {
                String text = minuteData.dates.get(0).date;
                float textWidth = mTextPaint.measureText(text);
                canvas.drawText(text, mStartX + (baseLineStartWidth - textWidth) / 2, baseLineY, mTextPaint);
            }
            else {
                // In single-day mode the first label is left-aligned at the left edge and the last
                // is right-aligned at the right edge.
                String startText = minuteData.dates.get(0).date;
                String endText = minuteData.dates.get(count - 1).date;
                float endTextWidth = mTextPaint.measureText(endText);
                canvas.drawText(startText, mStartX, baseLineY, mTextPaint);
                canvas.drawText(endText, mEndX - endTextWidth, baseLineY, mTextPaint);
            }
        }

        float splitY = 0f;
        Path hLinePath = new Path();
        // For types 1 and 2 the previous-close line follows the price scale and is clamped to the
        // top or bottom split line when the close lies outside high..low. For high 11, low 9 and
        // close 10, it lands at mid-height. Other types always put it at the middle.
        switch (minuteData.type) {
            case 1:
            case 2:
                float lastClose = minuteData.lastPrice;
                if (lastClose >= minuteData.high) { //昨收》最高
                    splitY = mTopSplitLineY;
                }
                else if (lastClose <= minuteData.low) { //昨收《最低
                    splitY = mBottomSplitLineY;
                }
                else {
                    splitY = mTopSplitLineY + ((minuteData.high - lastClose) / (minuteData.high - minuteData.low)) * mMLineHeight;
                }

                hLinePath.moveTo(mStartX, splitY);
                hLinePath.lineTo(mEndX, splitY);
                canvas.drawPath(hLinePath, mLastClosePaint);
                break;
            default:
                splitY = mTopSplitLineY + mMLineHeight / 2f;
                hLinePath.moveTo(mStartX, splitY);
                hLinePath.lineTo(mEndX, splitY);
                canvas.drawPath(hLinePath, mLastClosePaint);
                break;
        }

        Path lineClose = new Path();
        Path maLineClose = new Path();

        // This is the horizontal step per minute; getEntityByX divides by the same value.
        float splitX = mSplitX = mMLineWidth / minuteData.totalMinutes;
        for (int i = 0; i < minuteData.entities.size(); i++) {
            MinuteEntity entity = minuteData.entities.get(i);
            // x follows the entity index, not its timestamp, so each entity takes one minute step.
            float x = mStartX + i * splitX;
            float y = getCurrentGraphicY(entity.price, entity);
            float maY = getCurrentGraphicY(entity.average, entity);
            mTotalValue += y;

            Loger.d("currentX:    " + x + "    currentY:    " + y);

            int date = entity.date;
            // In five-day mode every 242nd entity starts a new subpath, so the days are not joined
            // by a line.
            if (i == 0 || (minuteData.isFiveDay && i % 242 == 0)) {

                lineClose.moveTo(x, y);
                maLineClose.moveTo(x, maY);
            }
            else {
                lineClose.lineTo(x, y);
                maLineClose.lineTo(x, maY);
            }
        }

        // drawVolumeLines recolours mLinePaint for each bar, so the line colour is restored here
        // before the price path is drawn.
        mLinePaint.setColor(mLineColor);
        canvas.drawPath(lineClose, mLinePaint);

        canvas.drawPath(maLineClose, mMALinePaint);

        //画两侧文字
        mTextPaint.setTextSize(24);
        float baseTextHeight = mTextPaint.getFontMetrics().top;

        float value1 = minuteData.high - minuteData.lastPrice;
        float value2 = Math.abs(minuteData.low - minuteData.lastPrice);
        // This is the larger deviation from the previous close, as a fraction of it. For close 10,
        // high 10.5 and low 9.8: value1=0.5, value2=0.2, value3=0.05. That gives ±5 on the right
        // and prices from 10.5 and 9.5 on the left.
        float value3 = (value1 > value2 ? value1 : value2) / minuteData.lastPrice;

        // With a negative font top, the upper labels sit just inside the top line and the lower
        // labels just above the bottom line.
        float topBaseLineY = mTopLineY - baseTextHeight;
        float bottomBaseLineY = mBottomLineY + baseTextHeight;

        String text1 = StockGraphicUtil.formatPrice(value3 * 100) + "%";
        String text2 = "-" + StockGraphicUtil.formatPrice(value3 * 100) + "%";
        String text3 = StockGraphicUtil.formatPrice(minuteData.lastPrice * (1 + value3));
        String text4 = StockGraphicUtil.formatPrice(minuteData.lastPrice * (1 - value3));

        canvas.drawText(text1, mEndX - mTextPaint.measureText(text1), topBaseLineY, mTextPaint);
        canvas.drawText(text2, mEndX - mTextPaint.measureText(text2), bottomBaseLineY, mTextPaint);
        canvas.drawText(text3, mStartX, topBaseLineY, mTextPaint);
        canvas.drawText(text4, mStartX, bottomBaseLineY, mTextPaint);
    }

    /**
     * Bars share the price line's x step. Each bar's height is its volume over maxVolume, scaled
     * to the volume box. For the box from 415 to 490, half the max volume reaches y=452.5.
     */
    private void drawVolumeLines(Canvas canvas)
    {
        float splitX = mMLineWidth / minuteData.totalMinutes;
        float lastClose = 0f;
        //画成交量
        mTextPaint.setTextSize(24);
        float baseTextHeight = mTextPaint.getFontMetrics().top;
        float volumeTopBaseLineY = mVolumeTopY - baseTextHeight;
        // The top-left label shows maxVolume divided by 100, with the "手" unit.
        String text = StockGraphicUtil.formatVolume(minuteData.maxVolume / 100f) + "手";

        canvas.drawText(text, mStartX, volumeTopBaseLineY, mTextPaint);

        for (int i = 0; i < minuteData.entities.size(); i++) {
            MinuteEntity entity = minuteData.entities.get(i);
            float x = mStartX + i * splitX;
            float y = mVolumeBottomY - (entity.volume / minuteData.maxVolume) * (mVolumeBottomY - mVolumeTopY);
            Loger.d("drawVolumeLines()", "currentY: " + y + "  entity.volume:  " + entity.volume);
            int color;
            // The first bar is coloured against the previous close; each later bar is coloured
            // against the price before it. State 0 is used for equal or higher, and state 1 for
            // lower.
            if (i == 0) {
                if (entity.price >= minuteData.lastPrice) {
                    color = StockStatusHelper.getColorIntValueByState(getContext(), 0);
                }
                else {
                    color = StockStatusHelper.getColorIntValueByState(getContext(), 1);
                }
            }
            else {
                if (entity.price >= lastClose) {
                    color = StockStatusHelper.getColorIntValueByState(getContext(), 0);
                }
                else {
                    color = StockStatusHelper.getColorIntValueByState(getContext(), 1);
                }
            }
            mLinePaint.setColor(color);
            canvas.drawLine(x, y, x, mVolumeBottomY, mLinePaint);

            // Kept for the next bar's comparison; the 0f start value is never compared because
            // index 0 takes the first branch.
            lastClose = entity.price;

        }
    }

    /**
     * Types 1 and 2 stretch the whole price range over mMLineHeight. Other types put the previous
     * close at mid-height and let the larger side fill half the height. For high 11, low 9.5 and
     * close 10: subH=1 > sub=0.5, so 11 maps to the top, 10 to the middle and 9.5 to three
     * quarters down.
     */
    private float getCurrentGraphicY(float value, MinuteEntity minuteEntity)
    {
        float zeroY = 0f;
        switch (minuteData.type) {
            case 1:
            case 2:
                // When the close is above the high, it becomes the top of the scale and low the
                // bottom. When it is below the low, it is the bottom and high the top.
                if (minuteData.lastPrice >= minuteData.high) {
                    zeroY = mTopSplitLineY + ((minuteData.lastPrice - value) / (minuteData.lastPrice - minuteData.low)) * mMLineHeight;
                }
                else if (minuteData.lastPrice <= minuteData.low) {
                    zeroY = mBottomSplitLineY - ((value - minuteData.lastPrice) / (minuteData.high - minuteData.lastPrice)) * mMLineHeight;
                }
                else {
                    zeroY = mTopSplitLineY + ((minuteData.high - value) / (minuteData.high - minuteData.low)) * mMLineHeight;
                }
                break;
            default:
                // The close above the high is pinned to mid-height, with low at the bottom split
                // line.
                if (minuteData.lastPrice >= minuteData.high) { //昨收》最高
                    zeroY = mBottomSplitLineY - ((value - minuteData.low) / (minuteData.lastPrice - minuteData.low)) * (mMLineHeight / 2f);
                }
                else if (minuteData.lastPrice <= minuteData.low) { //昨收《最底
                    zeroY = mTopSplitLineY + ((minuteData.high - value) / (minuteData.high - minuteData.lastPrice)) * (mMLineHeight / 2f);
                }
                else {
                    float subH = minuteData.high - minuteData.lastPrice;
                    float sub = minuteData.lastPrice - minuteData.low;

                    if (subH > sub) { //上方区间更大
                        zeroY = mTopSplitLineY + ((minuteData.high - value) / (minuteData.high - minuteData.lastPrice)) * (mMLineHeight / 2f);
                    }
                    else {
                        zeroY = mBottomSplitLineY - ((value - minuteData.low) / (minuteData.lastPrice - minuteData.low)) * (mMLineHeight / 2f);
                    }
                }
                break;
        }
        return zeroY;
    }

    /**
     * Turns x into an entity index by flooring the offset over mSplitX. With mStartX 20 and
     * mSplitX 4, x=30 gives index 2. Returns null outside the grid or past the last entity.
     */
    private MinuteEntity getEntityByX(float x)
    {
        if (x >= mStartX && x <= mEndX) {
            int count = (int) ((x - mStartX) / mSplitX);
            if (minuteData == null || minuteData.entities == null || count >= minuteData.entities.size()) {
                return null;
            }
            MinuteEntity entity = minuteData.entities.get(count);

            return entity;
        }
        return null;
    }

    /**
     * Returns -1 when no entity lies under x.
     */
    @Override public float getTouchY(float x)
    {
        MinuteEntity entity = getEntityByX(x);
        return entity != null ? getCurrentGraphicY(entity.price, entity) : -1;
    }

    @Override public MinuteEntity getTouchEntity(float x)
    {
        return getEntityByX(x);
    }

    @Override public boolean getIsFiveDay()
    {
        return minuteData.isFiveDay;
    }

    @Override public float getPreClose()
    {
        return minuteData.lastPrice;
    }

    /**
     * Only sets the flag; a redraw must follow for the loading text to appear.
     */
    public void setLoading(boolean isLoading)
    {
        this.isLoading = isLoading;
    }
}
