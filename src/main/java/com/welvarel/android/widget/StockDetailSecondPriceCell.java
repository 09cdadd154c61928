/*
 * Shows one row of up to two label/value pairs. setText passes each non-null model to setTextView,
 * which applies the label's name, size and color to the first TextView and the value's text, size
 * and color to the second. The divider line2 belongs to the second pair: it is made visible when
 * cell2 is present and is not hidden again here.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.model.stock.StockDetailSecondPriceCellData;
import com.welvarel.android.model.stock.StockDetailSecondPriceCellModel;

public class StockDetailSecondPriceCell extends LinearLayout {
    public static final int VIEW_MIN_HEIGHT_DIP = 20;

    private Context mContext;

    private TextView main1;
    private TextView main2;
    private TextView second1;
    private TextView second2;
    private View line2;

    public StockDetailSecondPriceCell(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StockDetailSecondPriceCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StockDetailSecondPriceCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_stock_detail_second_price_cell, this, true);

        main1 = (TextView) findViewById(R.id.detail_main_field1);
        main2 = (TextView) findViewById(R.id.detail_main_field2);
        line2 = findViewById(R.id.cell_line_2);
        second1 = (TextView) findViewById(R.id.detail_second_field1);
        second2 = (TextView) findViewById(R.id.detail_second_field2);
    }

    public void setText(StockDetailSecondPriceCellData data) {
        if (data.cell1 != null) {
            setTextView(main1, main2, data.cell1);
        }
        if (data.cell2 != null) {
            line2.setVisibility(VISIBLE);
            setTextView(second1, second2, data.cell2);
        }
    }

    /**
     * Each attribute is applied only when set. Empty strings and sizes of 0 or less keep what the
     * layout or an earlier call gave the view, so calling again with a sparser model does not
     * clear earlier values. An unparseable color string is caught and printed, and the color stays
     * unchanged.
     */
    private void setTextView(TextView view1, TextView view2, StockDetailSecondPriceCellModel data) {
        if (!TextUtils.isEmpty(data.name)) {
            view1.setText(data.name);
        }
        if (data.size1>0) {
            view1.setTextSize(data.size1);
        }
        if (!TextUtils.isEmpty(data.color1)) {
            try {
                view1.setTextColor(Color.parseColor(data.color1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(data.text)) {
            view2.setText(data.text);
        }
        if (data.size2>0) {
            view2.setTextSize(data.size2);
        }
        if (!TextUtils.isEmpty(data.color2)) {
            try {
                view2.setTextColor(Color.parseColor(data.color2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With showPlus2, a non-empty text without a leading minus is rewritten with a plus:
        // "1.25%" shows as "+1.25%", while "-0.40" stays as is.
        if (data.showPlus2 && !TextUtils.isEmpty(data.text) && !data.text.startsWith("-")) {
            view2.setText("+" + data.text);
        }
    }
}
