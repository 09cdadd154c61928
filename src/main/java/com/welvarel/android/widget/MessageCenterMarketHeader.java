/*
 * Shows three market quotes in an inflated header layout and opens a stock detail screen when one
 * of them is tapped. init inflates the layout into this view and caches the name, icon, price and
 * info views, plus a tappable area, for each of the three slots. setShowValue fills slots 1 to 3
 * from list entries 0 to 2 with the name, an icon and colour picked by StockStatusHelper from the
 * diff, the formatted last price, a diff-and-change line, and a click handler carrying that
 * quote's symbol, name and tpl.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model2.discovery.QuoteEntity;
import com.welvarel.android.ui.stock.StockDetailActivity;

import java.util.List;

/**
 * 用于消息中心头部的行情数据
 */
public class MessageCenterMarketHeader extends LinearLayout {

    /**
     * Views of slot 1; the fields ending in 2 and 3 are the same set for slots 2 and 3.
     */
    private TextView header_name;
    private ImageView header_icon;
    private TextView header_price;
    private TextView header_info;
    /**
     * Click target for slot 1, whose listener is replaced each time the slot is filled.
     */
    private View header_area;
    private TextView header_name2;
    private ImageView header_icon2;
    private TextView header_price2;
    private TextView header_info2;
    private View header_area2;
    private TextView header_name3;
    private ImageView header_icon3;
    private TextView header_price3;
    private TextView header_info3;
    private View header_area3;
    /**
     * Kept for StockStatusHelper colour lookups and for starting the detail screen.
     */
    private Context mContext;

    public MessageCenterMarketHeader(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MessageCenterMarketHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MessageCenterMarketHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        // Passing true attaches the inflated views under this LinearLayout, which is why
        // findViewById on this view finds them right after.
        LayoutInflater.from(mContext).inflate(R.layout.layout_message_center_market_header, this, true);
        header_name = (TextView) findViewById(R.id.header_name);
        header_icon = (ImageView) findViewById(R.id.header_icon);
        header_price = (TextView) findViewById(R.id.header_price);
        header_info = (TextView) findViewById(R.id.header_info);
        header_area = findViewById(R.id.header_area);
        header_name2 = (TextView) findViewById(R.id.header_name2);
        header_icon2 = (ImageView) findViewById(R.id.header_icon2);
        header_price2 = (TextView) findViewById(R.id.header_price2);
        header_info2 = (TextView) findViewById(R.id.header_info2);
        header_area2 = findViewById(R.id.header_area2);
        header_name3 = (TextView) findViewById(R.id.header_name3);
        header_icon3 = (ImageView) findViewById(R.id.header_icon3);
        header_price3 = (TextView) findViewById(R.id.header_price3);
        header_info3 = (TextView) findViewById(R.id.header_info3);
        header_area3 = findViewById(R.id.header_area3);
    }

    public void setShowValue(List<QuoteEntity> headers) {
        // Fewer than three quotes leaves every slot as it was, and entries past index 2 are
        // ignored.
        if (headers == null || headers.size() < 3)
            return;

        QuoteEntity header_1 = headers.get(0);
        // A null entry skips only its own slot, which keeps its earlier text and click handler.
        if (header_1 != null) {
            header_name.setText(header_1.name);
            int iconId = StockStatusHelper.getIconByDiff(header_1.diff);
            // getIconByDiff returning -1 means no icon, so the view is set to GONE rather than
            // left showing an old image.
            if (iconId != -1) {
                header_icon.setVisibility(View.VISIBLE);
                header_icon.setImageResource(iconId);
            } else {
                header_icon.setVisibility(View.GONE);
            }
            // Price and info share one colour, picked from the diff.
            header_price.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, header_1.diff));
            header_price.setText(StockStatusHelper.formatStockPrice(header_1.last));
            header_info.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, header_1.diff));
            String price = StockStatusHelper.formatStockPrice2(header_1.diff);
            String counts = StockStatusHelper.formatStockPrice2(header_1.change)
                    + "%";
            // Info reads as the formatted diff, two spaces, then the formatted change followed by
            // a percent sign.
            header_info.setText(price + "  " + counts);
            // Copied into finals so the click handler keeps this fill's values even if the
            // entity's fields are reassigned later.
            final String symbol = header_1.symbol;
            final String name = header_1.name;
            final String tpl = header_1.tpl;
            header_area.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StockDetailActivity.openStackDetailActivity(mContext, symbol, name, tpl);
                }
            });
        }

        QuoteEntity header_2 = headers.get(1);
        // Slot 2 repeats slot 1's steps using entry 1.
        if (header_2 != null) {
            header_name2.setText(header_2.name);
            int iconId2 = StockStatusHelper.getIconByDiff(header_2.diff);
            if (iconId2 != -1) {
                header_icon2.setVisibility(View.VISIBLE);
                header_icon2.setImageResource(iconId2);
            } else {
                header_icon2.setVisibility(View.GONE);
            }
            header_price2.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, header_2.diff));
            header_price2.setText(StockStatusHelper.formatStockPrice(header_2.last));
            header_info2.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, header_2.diff));
            String price2 = StockStatusHelper.formatStockPrice2(header_2.diff);
            String counts2 = StockStatusHelper.formatStockPrice2(header_2.change)
                    + "%";
            header_info2.setText(price2 + "  " + counts2);
            final String symbol2 = header_2.symbol;
            final String name2 = header_2.name;
            final String tpl2 = header_2.tpl;
            header_area2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StockDetailActivity.openStackDetailActivity(mContext, symbol2, name2, tpl2);
                }
            });
        }

        QuoteEntity header_3 = headers.get(2);
        // Slot 3 repeats the same steps using entry 2, so a change to how one slot is filled has
        // to be copied to the other two.
        if (header_3 != null) {
            header_name3.setText(header_3.name);
            int iconId3 = StockStatusHelper.getIconByDiff(header_3.diff);
            if (iconId3 != -1) {
                header_icon3.setVisibility(View.VISIBLE);
                header_icon3.setImageResource(iconId3);
            } else {
                header_icon3.setVisibility(View.GONE);
            }
            header_price3.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, header_3.diff));
            header_price3.setText(StockStatusHelper.formatStockPrice(header_3.last));
            header_info3.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, header_3.diff));
            String price3 = StockStatusHelper.formatStockPrice2(header_3.diff);
            String counts3 = StockStatusHelper.formatStockPrice2(header_3.change)
                    + "%";
            header_info3.setText(price3 + "  " + counts3);
            final String symbol3 = header_3.symbol;
            final String name3 = header_3.name;
            final String tpl3 = header_3.tpl;
            header_area3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StockDetailActivity.openStackDetailActivity(mContext, symbol3, name3, tpl3);
                }
            });
        }
    }
}
