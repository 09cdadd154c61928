/*
 * Combines the minute chart, the touch crosshair layer and a ten-level quote panel, all inflated
 * from one layout. The chart is handed to the touch layer as its MinuteCrossBuilder, so crosshair
 * positions and values come from the chart's data. New data goes to the chart and the panel, and
 * then the touch layer is redrawn.
 */
package com.welvarel.android.graphic.minute;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvarel.android.R;
import com.welvarel.android.model.graphic.minute.MinuteData;

public class StockMinuteView extends RelativeLayout {

    private LandscapeMinuteGraphic minuteView;
    private MinuteTouchView touchView;
    private MinuteTenQuoteView tenQuoteView;

    public StockMinuteView(Context context) {
        super(context);
        initView(context);
    }

    public StockMinuteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StockMinuteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_full_minute, this, true);

        minuteView = (LandscapeMinuteGraphic) findViewById(R.id.simple_minute_view);
        touchView = (MinuteTouchView) findViewById(R.id.touch_minute_view);
        // Must follow both lookups; without it the touch layer never draws a crosshair.
        touchView.setMinuteCrossBuilder(minuteView);
        tenQuoteView = (MinuteTenQuoteView) findViewById(R.id.ten_quote_view);
    }

    public void setMinuteData(MinuteData minuteData) {
        // The panel is shown only for templates starting with STK_CN_A or STK_CN_B, compared after
        // upper-casing; null data, an empty template or any other prefix hides it.
        if (minuteData != null && !TextUtils.isEmpty(minuteData.template) &&
                (minuteData.template.toUpperCase().startsWith("STK_CN_A")
                        || minuteData.template.toUpperCase().startsWith("STK_CN_B"))) {
            tenQuoteView.setVisibility(View.VISIBLE);
            tenQuoteView.setViewData(minuteData.tenQuoteData);
        } else {
            tenQuoteView.setVisibility(View.GONE);
        }

        // Null data is still passed to the chart.
        minuteView.setMinuteData(minuteData);
        // Redraws the crosshair so a touch that is still held reflects the new data.
        touchView.invalidate();
    }

    public void setLoadingState(boolean loading) {
        minuteView.setLoading(loading);
    }

    public void setState(String state) {
        // A state change always hides the quote panel; only setMinuteData shows it again.
        tenQuoteView.setVisibility(View.GONE);
        minuteView.setState(state);
    }

    public void setOnTouchChangeListener(OnTouchChangeListener listener) {
        touchView.setOnTouchChangeListener(listener);
    }

    /**
     * 触摸分时界面回调
     */
    public interface OnTouchChangeListener {
        /**
         * title receives the percent change text, which is empty in five-day mode; diff is only a
         * direction sign; timeStr is in HH:mm form.
         */
        public void onTouchChanged(float price, String title, float volume,
                                   float diff, String timeStr);

        public void onReleaseTouch();
    }
}
