/*
 * Holds a StockPlateModel for a plate row alongside the five TextViews of its inflated layout:
 * name, price, represent, volume and percent. setValue stores the model and calls drawValue only
 * when the model is non-null. getValue returns whatever was stored last, including null.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.model.market.StockPlateModel;

public class StockPlateView extends LinearLayout {
    private Context mContext;
    private StockPlateModel model;

    private TextView name;
    private TextView price;
    private TextView represent;
    private TextView volume;
    private TextView percent;

    public StockPlateView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StockPlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StockPlateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_stock_plate_layout, this, true);

        name = (TextView) findViewById(R.id.stock_plate_name);
        price = (TextView) findViewById(R.id.stock_plate_price);
        represent = (TextView) findViewById(R.id.stock_plate_represent);
        volume = (TextView) findViewById(R.id.stock_plate_volume);
        percent = (TextView) findViewById(R.id.stock_plate_percent);
        if (model != null) {
            drawValue();
        }
    }

    private void drawValue() {
    }

    /**
     * Passing null still replaces the stored model, so getValue then returns null, but drawValue
     * is not called for it.
     */
    public void setValue(StockPlateModel model) {
        this.model = model;
        if (model != null) {
            drawValue();
        }
    }

    public StockPlateModel getValue() {
        return model;
    }
}
