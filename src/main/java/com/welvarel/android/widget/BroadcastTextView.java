/*
 * Draws several lines of text slices on a canvas, each slice with its own colour, size and share
 * of the line width. setValue stores a list of lines, each a list of TextEntity slices, and asks
 * for a new layout and a redraw. onMeasure and onDraw both run computerStates, which gives each
 * line a LineState holding its height, taken from its largest text size, and the sum of its slice
 * weights. drawLines then places the slices left to right from those values and the contentWidth
 * saved in onMeasure, so a measure pass has to come before drawing.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持多行显示多条消息，并且每条消息有不一样的文字颜色和大小
 * 数据结构为{@link #mBroadCast}
 * 每一个item代表一条消息，每条消息通过item的index控制在第几行
 * 但内容还需要拆分成多个分片，此处的每个分片就用{@link TextEntity}来表示
 * {@link TextEntity}的weight是用来计算分片所占的屏幕比例
 */
public class BroadcastTextView extends View {
    /**
     * Shared by every slice; drawLines overwrites its colour and size for each slice, so the
     * defaults set in init only hold until the first draw.
     */
    private TextPaint mTextPaint;
    /**
     * Multiplied by the line index rather than added as a fixed gap, in both onMeasure and onDraw.
     */
    private static final float LINE_SPACE = 10;
    private List<List<TextEntity>> mBroadCast;
    /**
     * Filled in onDraw with one entry per line, in the same order as mBroadCast. Before the first
     * draw it is null; onMeasure computes its own states for a wrap-content height.
     */
    private List<LineState> mStates;// 保存计算出来的每行的状态参数
    /**
     * Padding values copied in onMeasure and read later by onDraw and drawLines.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Width left for slices after horizontal padding; each slice's offset is a fraction of it.
     */
    private int contentWidth;

    public BroadcastTextView(Context context) {
        super(context);
        init(null, 0);
        setWillNotDraw(false);
    }

    public BroadcastTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        setWillNotDraw(false);
    }

    public BroadcastTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Keeps the caller's list itself, with no copy. requestLayout is needed because a wrap-content
     * height depends on the number of lines and their text sizes, and invalidate redraws with the
     * new slices.
     */
    public void setValue(List<List<TextEntity>> broadCast) {
        Loger.w("setValue");
        this.mBroadCast = broadCast;
        requestLayout();
        invalidate();
    }

    private void init(AttributeSet attrs, int defStyle) {
        Loger.w("init");
        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Sets 20 px black defaults, which drawLines replaces with each slice's own size and colour.
     */
    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(20);
        mTextPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Loger.w("onMeasure");
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        // Taken from the width measure spec, which is also the measured width. Slice
        // positions in drawLines scale with this value.
        contentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight;

        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);

        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);


        //记录大小
        int width;
        int height;

        //宽度
        if (specModeW == MeasureSpec.EXACTLY) {
            //明确指定了
            width = specSizeW;
        } else {
            // Non-exact modes also take the spec size, so the view fills the width it is offered
            // instead of wrapping its text.
            width = specSizeW;
        }

        //高度
        if (specModeH == MeasureSpec.EXACTLY) {
            height = specSizeH;
        } else {
            // Wrap height is the padding plus each line's height and the LINE_SPACE gaps that
            // onDraw adds after each line.
            height = paddingTop + paddingBottom;
            if (mBroadCast != null && mBroadCast.size() > 0) {
                List<LineState> states = computerStates(mBroadCast);
                for (int i = 0; i < states.size(); i++) {
                    // Line i carries i * LINE_SPACE, so three 30 px lines with no padding give 30
                    // + (30 + 10) + (30 + 20) = 120.
                    height += states.get(i).lineHeight + i * LINE_SPACE;
                }
            }
        }
        if (height <= 0) {
            // 防止出现0时，出现再也无法显示的情况
            height = 1;
        }
        //保存
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Loger.w("onDraw");
        if (mBroadCast == null || mBroadCast.size() == 0)
            return;
        // 1 计算
        if (mBroadCast != null && mBroadCast.size() > 0) {
            // Recomputed on every draw, so edits made to the stored lists show up; the states line
            // up with mBroadCast by index.
            mStates = computerStates(mBroadCast);
        }

        // 2 绘制
        float startY = paddingTop;
        for (int i = 0; i < mBroadCast.size(); i++) {
            List<TextEntity> line = mBroadCast.get(i);
            LineState state = mStates.get(i);
            drawLines(line, state, canvas, startY);
            startY += (state.lineHeight);
            startY += (i * LINE_SPACE);
        }
    }

    /**
     * Each slice starts where the previous slice's share of contentWidth ends, even when that
     * slice had no text to draw.
     */
    private void drawLines(List<TextEntity> line, LineState state, Canvas canvas, float startY) {
        float startX = paddingLeft;
        for (TextEntity entity : line) {
            mTextPaint.setColor(entity.textColor);
            mTextPaint.setTextSize(entity.textSize);
            // FontMetrics.top is negative, so this is half of the line height plus the font's top
            // extent, used as the baseline offset. A 30 px line with top -20 puts the baseline 25
            // px below startY.
            float driftY = (state.lineHeight - mTextPaint.getFontMetrics().top) / 2;
            if (entity.text != null && !entity.text.equals("")) {
                canvas.drawText(entity.text, startX, startY + driftY, mTextPaint);
            }
            // The share is weight over the line total. Weights 1 and 3 on a 400 px content width
            // put the second slice at paddingLeft + 100. A negative weight moves the next slice to
            // the left, and when every weight is 0 the float division 0/0 gives NaN.
            startX += ((float)entity.weight / (float)state.lineTotalWeight) * contentWidth;
        }
    }

    /**
     * 计算每行的高度
     */
    private List<LineState> computerStates(List<List<TextEntity>> broadCast) {
        List<LineState> result = new ArrayList<>();
        for (List<TextEntity> line : broadCast) {
            result.add(getLineState(line));
        }
        return result;
    }

    /**
     * 获取每行的状态参数
     */
    private LineState getLineState(List<TextEntity> line) {
        // A line with no slices ends with height 0 and total weight 0.
        int size = 0;
        int height = 0;
        int totalWeight = 0;
        Paint paint = new Paint();
        LineState state = new LineState();
        // 获取每行的高和所有分片的总宽度，但是为了处理权重的需求，因此
        // 需要将每一个分片的weight先累加起来然后，后面再将自己的权重除
        // 以总权重，从而计算出自己在这一行的比例宽度
        for (TextEntity entity : line) {
            // 1 获取这行文字里的字号最大的
            if (entity.textSize > size) {
                size = entity.textSize;
            }
            // 2 根据最大字号计算行高
            paint.setTextSize(size);
            // Because size is the running maximum, the height left after the last slice is that of
            // the largest text size. Bottom minus top is the full font extent, truncated to int.
            float diff = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
            if (diff > height) {
                height = (int)diff;
            }
            // 3 计算总宽度
            totalWeight += Math.abs(entity.weight);
        }
        state.lineHeight = height;
        state.lineTotalWeight = totalWeight;
        return state;
    }

    /**
     * 描述每行的状态
     */
    class LineState {
        /**
         * Pixel height from getLineState and the sum of the absolute slice weights.
         */
        int lineHeight;
        int lineTotalWeight;
    }
    /**
     * One slice of a line. textSize is passed to Paint.setTextSize in pixels, and textColor is
     * passed to setColor as a colour int.
     */
    public static class TextEntity {
        /**
         * 内容
         */
        public String text;
        /**
         * 权重:控制宽度
         */
        public int weight;
        /**
         * 字号
         */
        public int textSize;
        /**
         * 颜色
         */
        public int textColor;
    }
}
