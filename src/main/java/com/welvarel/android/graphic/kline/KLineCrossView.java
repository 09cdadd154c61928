/*
 * Touch overlay that draws a crosshair while a finger is down. Touch events record the finger's x
 * and toggle visibility, and onDraw asks the KLineCrossBuilder for the y at that x. Nothing is
 * drawn without a builder, or when the builder returns a y of zero or less. Line extents are
 * fractions of the view size, recomputed in onSizeChanged.
 */
package com.welvarel.android.graphic.kline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class KLineCrossView extends View {

	public interface KLineCrossBuilder {
		
		String getTouchText(float xTouch);
		
		float getTouchY(float xTouch);
	}
	
	private KLineCrossBuilder builder;
	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	public static final float TOTAL_MARGIN_PERCENT = 0.02f;
	public static final float TOP_TEXT_PERCENT = 0.1f;
	public static final float BOTTOM_TEXT_PERCENT = 0.1f;

	public static final float BOTTOM_VOLUME_PERCENT = 0.15f;
	
	/**
	 * Y的结束坐标(十字线的终点,Y轴方向)。 
	 */
	private float mBottomSplitLineY;
	
	/**
	 * Y轴的起始点。 
	 */
	private float mTopLineY;
	
	/**
	 * 十字线的X轴终点 
	 */
	private float mEndX;
	private float mStartX;
	
	private boolean mShowCrossLine = false;
	
	/**
	 * 当前X轴的坐标点(即手指在X轴上的坐标值)。
	 */
	private float currentX;
	
	private Paint paint;

	public KLineCrossView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public KLineCrossView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public KLineCrossView(Context context) {
		super(context);
		initView();
	}
		
	public void setKLineCrossBuilder(KLineCrossBuilder builder) {
		this.builder = builder;
		invalidate();
	}
	
	
	private void initView() {
		paint = new Paint();
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(20);
		paint.setColor(Color.parseColor("#FFFFFF"));
		// Measured size is still zero in a constructor, so these bounds stay near zero until
		// onSizeChanged runs.
		float viewWidth = getMeasuredWidth();
		float viewHeight = getMeasuredHeight();
		mStartX = viewWidth * TOTAL_MARGIN_PERCENT;
		mEndX = (1 - TOTAL_MARGIN_PERCENT) * viewWidth;
		mTopLineY = viewHeight * TOTAL_MARGIN_PERCENT * 2 + TOP_TEXT_PERCENT;
		mBottomSplitLineY = (1 - TOTAL_MARGIN_PERCENT * 2 - BOTTOM_TEXT_PERCENT - BOTTOM_VOLUME_PERCENT) * viewHeight;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mStartX = w * TOTAL_MARGIN_PERCENT;
		mEndX = (1 - TOTAL_MARGIN_PERCENT) * w;
		// With w 1000 and h 500: start x is 20, end x is 980, top y is 20.1 and bottom y is 355.
		mTopLineY = h * TOTAL_MARGIN_PERCENT * 2 + TOP_TEXT_PERCENT;
		mBottomSplitLineY = (1 - TOTAL_MARGIN_PERCENT * 2 - BOTTOM_TEXT_PERCENT - BOTTOM_VOLUME_PERCENT) * h;
	}
	
	/**
	 * 触摸屏幕时绘制十字线。
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if(mShowCrossLine ) {
			if(this.builder != null) {
				float touchY = this.builder.getTouchY(currentX);
				// A non-positive y from the builder suppresses both lines for this frame.
				if(touchY > 0) {
					canvas.drawLine(currentX, mTopLineY, currentX, mBottomSplitLineY, paint);
					canvas.drawLine(mStartX, touchY, mEndX, touchY, paint);
					this.builder.getTouchText(currentX);
				}
			}
		}
	}
	
	private long lastTime = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mShowCrossLine = true;
			currentX = ev.getX();
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = ev.getX();
			// Redraws are throttled to one per 60 ms during moves. currentX is still updated on
			// every move, so the next redraw uses the latest position.
			if(System.currentTimeMillis() - lastTime > 60) {
				invalidate();// 引发draw函数重新绘制  
				lastTime = System.currentTimeMillis();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Lift or cancel hides the crosshair and redraws to clear it.
			mShowCrossLine = false;
			invalidate();
			break;
		}
		// Always returning true keeps this view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

}
