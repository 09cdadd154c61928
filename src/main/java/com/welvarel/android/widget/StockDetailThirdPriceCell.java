/*
 * Shows one row of up to three label/value pairs, using the same per-attribute rules as the
 * two-pair cell. setText passes each non-null model to setTextView for its pair of TextViews. The
 * second and third pairs are made visible only when their model is present, and nothing here hides
 * them again, so a pair that has been shown once stays visible.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.model.stock.StockDetailThirdPriceCellData;
import com.welvarel.android.model.stock.StockDetailThirdPriceCellModel;

public class StockDetailThirdPriceCell extends LinearLayout {
    private Context mContext;

    private TextView main1;
    private TextView main2;
    private TextView second1;
    private TextView second2;
    private TextView third1;
    private TextView third2;

    public StockDetailThirdPriceCell(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StockDetailThirdPriceCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StockDetailThirdPriceCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_stock_detail_third_price_cell, this, true);

        main1 = (TextView) findViewById(R.id.detail_main_field1);
        main2 = (TextView) findViewById(R.id.detail_main_field2);
        second1 = (TextView) findViewById(R.id.detail_second_field1);
        second2 = (TextView) findViewById(R.id.detail_second_field2);
        third1 = (TextView) findViewById(R.id.detail_third_field1);
        third2 = (TextView) findViewById(R.id.detail_third_field2);
    }

    /**
     * cell1 always targets main1 and main2 without touching their visibility, so those two views
     * show according to the inflated layout.
     */
    public void setText(StockDetailThirdPriceCellData data) {
        if (data.cell1 != null) {
            setTextView(main1, main2, data.cell1);
        }
        if (data.cell2 != null) {
            second1.setVisibility(VISIBLE);
            second2.setVisibility(VISIBLE);
            setTextView(second1, second2, data.cell2);
        }
        if (data.cell3 != null) {
            third1.setVisibility(VISIBLE);
            third2.setVisibility(VISIBLE);
            setTextView(third1, third2, data.cell3);
        }
    }

    /**
     * Empty strings and non-positive sizes leave the view's current value in place.
     * Color.parseColor throws for a string it does not recognise; that exception is caught, so one
     * bad color does not stop the rest of the row.
     */
    private void setTextView(TextView view1, TextView view2, StockDetailThirdPriceCellModel data) {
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
        // The plain text was set above and is replaced here with a leading plus, for example "0.8"
        // becomes "+0.8". Text that already starts with "-" keeps its sign, and empty text is
        // never prefixed.
        if (data.showPlus2 && !TextUtils.isEmpty(data.text) && !data.text.startsWith("-")) {
            view2.setText("+" + data.text);
        }
    }
}
