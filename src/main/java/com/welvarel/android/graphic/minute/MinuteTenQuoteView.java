/*
 * Draws a five-level quote table: five sell rows counting down from the top and five buy rows
 * counting up from the bottom. Each row shows a label, a price and a volume. setViewData stores a
 * TenQuoteData and triggers a redraw. onDraw shows a centred no-data message while the data is
 * null, and otherwise lays out ten equal rows inside a fixed margin.
 */
package com.welvarel.android.graphic.minute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvarel.android.R;
import com.welvarel.android.cotroller.graphic.StockGraphicUtil;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model.graphic.minute.TenQuoteData;

public class MinuteTenQuoteView extends View
{

    private static final float VIEW_MARGIN = 10f;

    private float viewWidth;
    private float viewHeight;

    /**
     * A shared paint; each draw method sets its own text size, and drawData switches its colour
     * between the neutral colour and the price-state colours.
     */
    private Paint mTextPaint;

    private int mNormalColor;

    private TenQuoteData mViewData;

    private Context mContext;

    public MinuteTenQuoteView(Context context)
    {
        super(context);
        init(context);
    }

    public MinuteTenQuoteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MinuteTenQuoteView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setAntiAlias(true);
        mNormalColor = context.getResources().getColor(R.color.important_text_color);
        mTextPaint.setColor(mNormalColor);

        mContext = context;
    }

    public void setViewData(TenQuoteData viewData)
    {
        mViewData = viewData;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (mViewData == null) {
            drawNoData(canvas);
        }
        else {
            drawData(canvas);
        }
    }

    private void drawNoData(Canvas canvas)
    {
        mTextPaint.setTextSize(36);
        String text = getContext().getString(R.string.no_data_now);
        float baseLineY = mTextPaint.getFontMetrics().ascent;
        float widthText = mTextPaint.measureText(text);
        // The ascent is negative, so this baseline centres the text vertically in the view.
        canvas.drawText(text, (viewWidth - widthText) / 2f, (viewHeight - baseLineY) / 2f, mTextPaint);
    }

    private void drawData(Canvas canvas)
    {
        mTextPaint.setTextSize(24);
        // There are ten rows of equal height inside the margins. For a 400x220 view, each row is
        // 20 px, prices start at x=86 and volumes end at x=314.
        float rowHeight = (viewHeight - VIEW_MARGIN * 2) / 10f;

        float priceWidth = (viewWidth - VIEW_MARGIN * 2) / 5;
        float priceAllWidth = (viewWidth - VIEW_MARGIN * 2) * 2 / 5;
        float volumeWidth = (viewWidth - VIEW_MARGIN * 2) * 2 / 5;

        float statLeftX = VIEW_MARGIN;
        float statTopY = VIEW_MARGIN;
        float statBottomY = viewHeight - VIEW_MARGIN;

        float bottom = mTextPaint.getFontMetrics().bottom;
        float top = mTextPaint.getFontMetrics().top;

        for (int i = 0; i < 5; i++) {
            float rectTopY = statTopY + rowHeight * i;
            float rectBottomY = statTopY + rowHeight * (i + 1);
            // Despite its name this is a y baseline, centring the text's top-to-bottom box in the
            // row. For row 10..50 with top -25 and bottom 6: (60 - 6 + 25) / 2, truncated to 39.
            int lineX = (int) ((rectTopY + rectBottomY - bottom - top) / 2);

            // Buy rows are counted upward from the bottom margin, so "买5" is the lowest row and
            // "买1" sits next to "卖1" in the middle.
            float rectBottomTopY = statBottomY - rowHeight * i;
            float rectBottomBottomY = statBottomY - rowHeight * (i + 1);
            int lineBottomX = (int) ((rectBottomTopY + rectBottomBottomY - bottom - top) / 2);

            mTextPaint.setColor(mNormalColor);
            // Indexes 0 to 4 of all four lists are read, so each list must hold at least five
            // values. Index 0 belongs to level 5.
            canvas.drawText("卖" + (5 - i), statLeftX, lineX, mTextPaint);
            canvas.drawText("买" + (5 - i), statLeftX, lineBottomX, mTextPaint);

            //sell prices
            float sellPriceValue = mViewData.sellPrices.get(i).floatValue();
            // The price colour comes from its difference to preClose, computed separately for each
            // side.
            mTextPaint.setColor(StockStatusHelper.getColorIntValueByState(mContext, sellPriceValue - mViewData.preClose));
            String sellPriceText = StockGraphicUtil.formatPrice(sellPriceValue);
            float priceStartX = statLeftX + priceWidth;
            canvas.drawText(sellPriceText, priceStartX, lineX, mTextPaint);

            float buyPriceValue = mViewData.buyPrices.get(i).floatValue();
            mTextPaint.setColor(StockStatusHelper.getColorIntValueByState(mContext, buyPriceValue - mViewData.preClose));
            String buyPriceText = StockGraphicUtil.formatPrice(buyPriceValue);
            canvas.drawText(buyPriceText, priceStartX, lineBottomX, mTextPaint);

            mTextPaint.setColor(mNormalColor);
            //sell volumes
            String sellVolumeText = String.valueOf((int) (mViewData.sellVolumes.get(i).floatValue() / 100f));
            float volumeStartX = statLeftX + priceAllWidth + volumeWidth - mTextPaint.measureText(sellVolumeText);
            canvas.drawText(sellVolumeText, volumeStartX, lineX, mTextPaint);

            //buy volumes
            String buyVolumeText = String.valueOf((int) (mViewData.buyVolumes.get(i).floatValue() / 100f));
            float volumeStartX2 = statLeftX + priceAllWidth + volumeWidth - mTextPaint.measureText(buyVolumeText);
            canvas.drawText(buyVolumeText, volumeStartX2, lineBottomX, mTextPaint);
        }
    }
}
