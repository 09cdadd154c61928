/*
 * Inflates a layout holding a candlestick view and a cross-hair view and wires them together. The
 * candlestick view gets this container as its scroll data provider with touch handling on, and the
 * cross-hair view queries it for values under a touch X.
 */
package com.welvarel.android.graphic.kline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.welvarel.android.R;
import com.welvarel.android.model.graphic.kline.KLineData;

public class StockKLineView extends RelativeLayout implements SimpleKLineView.KLineDataProvider{

	public SimpleKLineView kLineView;
	public KLineCrossView crossView;
	
	public StockKLineView(Context context) {
		super(context);
		initView(context);
	}
	
	public StockKLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public StockKLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The layout must be inflated into this container before findViewById can find either child.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_full_kline, this, true);
		kLineView = (SimpleKLineView) findViewById(R.id.simple_kline_view);
		kLineView.setDataProvider(this);
		kLineView.isTouchMode = true;
		crossView = (KLineCrossView) findViewById(R.id.cross_kline_view);
		crossView.setKLineCrossBuilder(kLineView);
	}

	/**
	 * Passes the data straight to the candlestick view, which redraws.
	 */
	public void setKLineData( KLineData kLineData) {
		kLineView.setKLineData(kLineData);
	}

	/**
	 * Returns null whatever the offset.
	 */
	@Override
	public KLineData getOffsetData(float position) {
		return null;
	}
}
