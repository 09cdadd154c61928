/*
 * Draws up to three line series from one BlockMLineData over a faint framed grid, with a symmetric
 * percent label at the top and bottom. setGraphicData stores the data and requests a redraw.
 * onDraw reads the measured size on each pass, then either centers a loading text when no data is
 * set, or draws the frame, the labels and the lines in that order. Labels and lines share one
 * symmetric scale, the larger of maxValue and the absolute minValue, so a value of that magnitude
 * lands on the top or bottom grid line. One paint is reused for every series and recolored before
 * each path.
 */
package com.welvarel.android.graphic.blocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.welvarel.android.model2.discovery.BlockMLineData;

import java.util.List;

public class SimpleMLineView extends View {

    public static final int COORDINATE_VERTICAL_MARGIN_VALUE = 10;

    public static final int VIEW_MARGIN_VALUE = 20;

    private Paint mCoordinatePaint;

    /**
     * Alpha 30 out of 255 keeps the frame and grid far fainter than the data lines.
     */
    private int mCoordinateColor =Color.argb(30, 86, 86, 85);

    // Moving average line color.
    private int mMAColor = Color.rgb(235, 191, 89);

    public static final int LINE_STROKE_WIDTH = 3;

    private Paint mLinePaint;

    private float mViewWidth;

    private float mViewHeight;

    private Paint mTextPaint;

    private BlockMLineData mGraphicData;

    public SimpleMLineView(Context context) {
        super(context);
        init();
    }

    public SimpleMLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleMLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTextPaint = new Paint();
        mTextPaint.setTextSize(24);
        mTextPaint.setColor(Color.GRAY);

        mCoordinatePaint = new Paint();
        mCoordinatePaint.setAntiAlias(true);
        mCoordinatePaint.setTextSize(20);
        mCoordinatePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        mCoordinatePaint.setColor(mCoordinateColor);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        // This color only lasts until the first series is drawn, because drawSingleLine sets the
        // paint color for each series.
        mLinePaint.setColor(mMAColor);
    }

    public void setGraphicData(BlockMLineData graphicData) {
        mGraphicData = graphicData;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on every draw, so a resize needs no extra bookkeeping here.
        mViewWidth = this.getMeasuredWidth();
        mViewHeight = this.getMeasuredHeight();
        if (null == mGraphicData) {
            drawLoading(canvas);
        } else {
            drawCoordinate(canvas);
            drawCoordinateTexts(canvas);
            this.drawDataLines(canvas);
        }
    }

    private void drawLoading(Canvas canvas) {
        String loadingText = "Loading...";
        float loadingTextWidth = mTextPaint.measureText(loadingText);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float loadingTextHeight = (float) (Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
        float startX = (mViewWidth - loadingTextWidth) / 2.0f;
        // drawText treats y as the text baseline, so the text sits a little above true center:
        // with height 200 and a 30 pixel text height, the baseline is at 85.
        float startY = (mViewHeight - loadingTextHeight) / 2.0f;
        canvas.drawText(loadingText, startX, startY, mTextPaint);
    }

    private void drawCoordinate(Canvas canvas) {
        // The frame is inset by 20 pixels on every side and drawn as four separate edges.
        float canvasLeftX = VIEW_MARGIN_VALUE;
        float canvasRightX = mViewWidth - VIEW_MARGIN_VALUE;
        float canvasUpperY = VIEW_MARGIN_VALUE;
        float canvasLowerY = mViewHeight - VIEW_MARGIN_VALUE;
        canvas.drawLine(canvasLeftX, canvasUpperY,
                canvasRightX, canvasUpperY, mCoordinatePaint);
        canvas.drawLine(canvasRightX, canvasUpperY,
                canvasRightX, canvasLowerY, mCoordinatePaint);
        canvas.drawLine(canvasRightX, canvasLowerY,
                canvasLeftX, canvasLowerY, mCoordinatePaint);
        canvas.drawLine(canvasLeftX, canvasLowerY,
                canvasLeftX, canvasUpperY, mCoordinatePaint);

        // Grid lines run from y 30 to 30 pixels above the bottom, split into quarters, and the
        // center quarter position gets no line. With height 230: lowerY is 200, unitY is 42.5, and
        // the lines fall at 30, 72.5, 157.5 and 200.
        float upperY = 30;
        float lowerY = mViewHeight - VIEW_MARGIN_VALUE - COORDINATE_VERTICAL_MARGIN_VALUE;
        float unitY = (lowerY - upperY) / 4.0f;
        canvas.drawLine(canvasLeftX, upperY, canvasRightX, upperY, mCoordinatePaint);
        canvas.drawLine(canvasLeftX, lowerY, canvasRightX, lowerY, mCoordinatePaint);
        canvas.drawLine(canvasLeftX, upperY + unitY,
                canvasRightX, upperY + unitY, mCoordinatePaint);
        canvas.drawLine(canvasLeftX, lowerY - unitY,
                canvasRightX, lowerY - unitY, mCoordinatePaint);
    }

    private void drawCoordinateTexts(Canvas canvas) {
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float textHeight = (float) (Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
        float textStartX = 20;
        // The top label's baseline sits one text height below y 30, so it hangs under the top grid
        // line; the bottom label's baseline is 40 pixels above the view's bottom edge.
        float upperTextY = 30 + textHeight;
        float lowerTextY = mViewHeight - VIEW_MARGIN_VALUE - COORDINATE_VERTICAL_MARGIN_VALUE
                - COORDINATE_VERTICAL_MARGIN_VALUE;
        // Both labels show the same magnitude, the larger of maxValue and the absolute minValue
        // divided by 100: maxValue 250 and minValue -120 give +2.5% and -2.5%.
        if (mGraphicData.maxValue > Math.abs(mGraphicData.minValue)) {
            String upperYValue = "+" + mGraphicData.maxValue / 100.0f + "%";
            String lowerYValue = "-" + mGraphicData.maxValue / 100.0f + "%";
            canvas.drawText(upperYValue, textStartX, upperTextY, mTextPaint);
            canvas.drawText(lowerYValue, textStartX, lowerTextY, mTextPaint);
        } else {
            String upperYValue = "+" + Math.abs(mGraphicData.minValue) / 100.0f + "%";
            String lowerYValue = "-" + Math.abs(mGraphicData.minValue) / 100.0f + "%";
            canvas.drawText(upperYValue, textStartX, upperTextY, mTextPaint);
            canvas.drawText(lowerYValue, textStartX, lowerTextY, mTextPaint);
        }
    }

    private void drawDataLines(Canvas canvas) {
        // Null or empty series are skipped, so drawSingleLine always gets at least one point.
        // Series are drawn in this order, so later ones paint over earlier ones where they cross.
        if (null != mGraphicData.baseMLine && mGraphicData.baseMLine.size() > 0) {
            drawSingleLine(canvas, mGraphicData.baseMLine, Color.BLUE);
        }
        if (null != mGraphicData.lineOne && mGraphicData.lineOne.size() > 0) {
            drawSingleLine(canvas, mGraphicData.lineOne, Color.RED);
        }
        if (null != mGraphicData.lineTwo && mGraphicData.lineTwo.size() > 0) {
            drawSingleLine(canvas, mGraphicData.lineTwo, Color.YELLOW);
        }
    }

    /**
     * Draw the single graphic line, according to the graphic data and the line color
     * @param canvas Canvas object to draw line on.
     * @param data The line data used to draw graphic line.
     * @param color Graphic line color.
     */
    private void drawSingleLine(Canvas canvas, List<Float> data, int color) {
        // X间隔
        float extraHoriS = (mViewWidth - 2 * VIEW_MARGIN_VALUE);
        // Points are spaced by the inner width divided by the point count, so the last point falls
        // one interval short of the right frame: an inner width of 400 with 4 points gives x at
        // 20, 120, 220 and 320.
        float xInterval = extraHoriS / data.size();
        // Y基线
        float baseLineY = mViewHeight / 2.0f;
        // This is the offset in pixels for a value equal to the scale maximum. With height 230 the
        // baseline is 115 and this offset is 85, so the maximum plots at y 30 and its negative at
        // y 200, on the outer grid lines.
        float maxYPosition = baseLineY - VIEW_MARGIN_VALUE - COORDINATE_VERTICAL_MARGIN_VALUE;
        // Max Value between maxValue and abs(minValue)
        float maxValue;
        if (mGraphicData.maxValue >= Math.abs(mGraphicData.minValue)) {
            maxValue = mGraphicData.maxValue;
        } else {
            maxValue = Math.abs(mGraphicData.minValue);
        }

        Path line = new Path();
        float firstYPieceValue = data.get(0);
        line.moveTo(VIEW_MARGIN_VALUE,
                baseLineY - firstYPieceValue / maxValue * maxYPosition);
        for (int i = 1; i < data.size(); i++) {
            float yPieceValue = data.get(i);
            // 计算X位置
            float xPosition = VIEW_MARGIN_VALUE + i * xInterval;
            line.lineTo(xPosition,
                    baseLineY - yPieceValue / maxValue * maxYPosition);
        }
        mLinePaint.setColor(color);
        canvas.drawPath(line, mLinePaint);
    }
}
