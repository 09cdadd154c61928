/*
 * Draws a zoomable, horizontally scrollable candlestick chart with a volume panel beneath it and
 * MA5, MA10 and MA20 lines on top. The full entry list sits in mViewData, and at offset zero the
 * tail of that list is shown. Each onDraw recomputes the plot rectangles from the measured size.
 * It then slices the window of entries that fits the width at the current candle pitch, shifted
 * back by the pixel offset, and builds the KLineData that every draw helper reads. Drags and
 * flings change the offset through setCurrentOffsetX, pinches resize candles through setViewZoom,
 * and a long press shows a crosshair whose entry is sent to the touch listener as an HTML label.
 */
package com.welvarel.android.graphic.kline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.cotroller.graphic.StockGraphicUtil;
import com.welvarel.android.model.graphic.kline.KLineData;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.ui.user.UserSettingsActivity;
import com.welvarel.android.utils.Loger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chart state is shared between the drawing and touch paths: touch handlers change the offset,
 * zoom or crosshair flags and call invalidate, and onDraw reads them back.
 */
public class LandscapeKLineGraphic extends View {
	private static final String TAG = "LandscapeKLineGraphic";

	/**
	 * Visible window rebuilt on every onDraw; the crosshair methods read it, so they assume at
	 * least one draw has already run with data present.
	 */
	private KLineData mCurrentData;
	/**
	 * Full entry list. appendViewData prepends entries to it, and generateKLineData counts its
	 * window back from the end.
	 */
	private List<KLineEntity> mViewData;

	// 控件高宽
	private int mCanvasWidth;
	/**
	 * Raw spec sizes stored by onMeasure; all plot geometry in onDraw derives from these two
	 * values.
	 */
	private int mCanvasHeight;

	// K线图页边距
	public static final float VIEW_MARGIN_VALUE = 30;
	// 柱状图顶部和底部的边距
	public static final float COORDINATE_VERTICAL_MARGIN_VALUE = 15;

	// 量图高度
	public static final float COORDINATE_VOLUME_HEIGHT = 100;
	// K线图与量图之间的间距
	public static final float COORDINATE_VOLUME_SPLIT = 50;

	// K线坐标系边框
	private float mKLineLeftX;
	/**
	 * The K-line plot bounds below are recomputed at the start of every onDraw, so values set
	 * elsewhere are overwritten.
	 */
	private float mKLineRightX;
	private float mKLineTopY;
	private float mKLineBottomY;
	private float mKLineViewWidth;
	private float mKLineHeight;

	// 成交量坐标系边框
	private float mVolumeTopY;
	private float mVolumeBottomY;

	/**
	 * Previous close used for the first visible entry when the window starts at index 0, because
	 * no earlier entry exists.
	 */
	private float mLastClose;

	// 每根柱状图的宽度
	public static final float INIT_CANDLE_GAP_WIDTH = 4;
	public static final float INIT_CANDLE_WIDTH = 12;
	// 根据缩放跟随变化
	private float mCandleWidth;
	/**
	 * Gap width changes only during zoom steps that leave the candle narrower than
	 * INIT_CANDLE_WIDTH, so the gap depends on the zoom path taken.
	 */
	private float mGapWidth;

	public static final float MAX_CANDLE_GAP_WIDTH = 6;
	public static final float MIN_CANDLE_GAP_WIDTH = 2;

	public static final float MAX_CANDLE_WIDTH = 36;
	public static final float MIN_CANDLE_WIDTH = 4;

	private Paint mTextPaint;

	// 坐标系画笔
	private Paint mCLinePaint;
	private float mCLineWidth = 1f;
	// K线画笔
	private Paint mVLinePaint;
	private float mVLineWidth = 2f;

	private Paint mCandlePaint;

	private Paint mMALinePaint;
	private Paint mMATextPaint;

	// MA5价格颜色
	private int mMA5Color = Color.rgb(252, 204, 12);
	// MA10价格颜色
	private int mMA10Color = Color.rgb(15, 172, 246);
	// MA20价格颜色
	private int mMA20Color = Color.rgb(170, 137, 189);

	// 坐标系颜色
	private int mCoordinateColor = Color.rgb(35, 35, 36);
	/**
	 * Resolved in a field initializer, which runs after the super constructor and before init, so
	 * mTextPaint can use it.
	 */
	private int mTextColor = this.getResources().getColor(R.color.sub_text_color);

	/** 滑动修正位置 **/
	private int currentOffsetX = 0;

	// 是否有更多加载数据
	private boolean mHasMoreData = false;
	// 刷新加载时的X坐标
	private int mRefreshX;

	// 是否touch模式true
	public boolean isTouchMode = true;

	// 是否处于加载状态
	private boolean mLoading;
	// 是否处于加载更多
	private boolean mRefreshing;

	/**
	 * Pull distance at which a horizontal pull counts as a load request; setRefreshX lets the
	 * stored value go 20 pixels past it.
	 */
	private static final float REFRESH_MAX_OFFSET = 300;

	private OnRefreshListener mRefreshListener;

	private Context mContext;

	// 全部数据加载的宽度
	private int totalDataWidth;

	/**
	 * Six %s slots filled in order: date, open, high, close, low, change. Every slot except the
	 * date receives an already colored fragment.
	 */
	private String crossLabel = "<font color=\"#F4F4F4\">%s&nbsp;&nbsp;&nbsp;&nbsp;</font><font color=\"#F4F4F4\">开</font>&nbsp;&nbsp;%s&nbsp;&nbsp;<font color=\"#F4F4F4\">高</font>&nbsp;&nbsp;%s&nbsp;&nbsp;<font color=\"#F4F4F4\">收</font>&nbsp;&nbsp;%s&nbsp;&nbsp;<font color=\"#F4F4F4\">低</font>&nbsp;&nbsp;%s&nbsp;&nbsp;<font color=\"#F4F4F4\">涨</font>&nbsp;&nbsp;%s";
	/**
	 * Wraps one value in a font tag whose color comes from getColor.
	 */
	private String fragment = "<font color=\"%s\">%s</font>";

	// 当前的X坐标
	private float mCurrentCrossX;
	private boolean mOnPressDown;// 是否是按下
	private boolean mShowCross;// 是否显示十字线
	/**
	 * Posted on ACTION_DOWN and removed on slop-exceeding moves, up, cancel and pointer changes;
	 * when it runs, later move events steer the crosshair instead of scrolling.
	 */
	private Runnable mLongPressRunnable;

	private OnTouchChangeListener touchChangeListener;

	// 每次按下的x
	private float mLastTouchX;
	// 长摁时每次按下的x
	private int mLastMotionX;
	private int mLastMotionY;
	/**
	 * Pixel distance from the press point beyond which a pending long press is cancelled.
	 */
	private static final int TOUCH_SLOP = 20;

	public LandscapeKLineGraphic(Context context) {
		super(context);
		// Needed so onDraw is called even when the view has no background.
		setWillNotDraw(false);
		init(context);
	}

	public LandscapeKLineGraphic(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		init(context);
	}

	public LandscapeKLineGraphic(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		mCandleWidth = INIT_CANDLE_WIDTH;
		mGapWidth = INIT_CANDLE_GAP_WIDTH;

		mTextPaint = new Paint();
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextSize(20);

		// K线坐标系画笔
		mCLinePaint = new Paint();
		mCLinePaint.setAntiAlias(true);// 设置消除锯齿
		mCLinePaint.setStyle(Paint.Style.STROKE);// 画空心
		mCLinePaint.setStrokeWidth(mCLineWidth);// 线宽

		// K线画笔
		mVLinePaint = new Paint();
		mVLinePaint.setAntiAlias(true);// 设置消除锯齿
		mVLinePaint.setStyle(Paint.Style.STROKE);// 画空心
		mVLinePaint.setStrokeWidth(mVLineWidth);// 线宽

		mMALinePaint = new Paint();
		mMALinePaint.setAntiAlias(true);// 设置消除锯齿
		mMALinePaint.setStyle(Paint.Style.STROKE);// 画空心
		mMALinePaint.setTextSize(20);
		mMALinePaint.setStrokeWidth(mVLineWidth);// 线宽

		mMATextPaint = new Paint();
		mMATextPaint.setAntiAlias(true);
		mMATextPaint.setTextSize(20);
		mMATextPaint.setAlpha(80);

		mCandlePaint = new Paint();
		mCandlePaint.setAntiAlias(true);// 设置消除锯齿
		mCandlePaint.setStyle(Paint.Style.STROKE);// 画空心
		// Starting width only; drawKLines resets the stroke to mCandleWidth before each body and
		// volume bar.
		mCandlePaint.setStrokeWidth(mCandleWidth + mVLineWidth);// 线宽

		// The scroller drives flings; computeScroll turns its position changes into offset
		// changes.
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

		// Showing the crosshair is deferred to the long-press timeout so that a normal drag can
		// cancel it first.
		mLongPressRunnable = new Runnable() {

			@Override
			public void run() {
				mShowCross = true;
				invalidate();
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Spec sizes are taken as-is in every measure mode, so the view always fills what its
		// parent offers.
		mCanvasWidth = MeasureSpec.getSize(widthMeasureSpec);
		mCanvasHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mCanvasWidth, mCanvasHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With a 1080x600 canvas: left 30, right 1050, plot width 1020, top 45, K-line bottom
		// 600-195=405, volume box 470 to 570, K-line height 360.
		mKLineLeftX = VIEW_MARGIN_VALUE;
		mKLineRightX = mCanvasWidth - VIEW_MARGIN_VALUE;
		mKLineViewWidth = mKLineRightX - mKLineLeftX;
		mKLineTopY = VIEW_MARGIN_VALUE + 15;
		mKLineBottomY = mCanvasHeight
				- (VIEW_MARGIN_VALUE + COORDINATE_VERTICAL_MARGIN_VALUE + COORDINATE_VOLUME_SPLIT + COORDINATE_VOLUME_HEIGHT);
		mVolumeTopY = mCanvasHeight - (VIEW_MARGIN_VALUE + COORDINATE_VOLUME_HEIGHT);
		mVolumeBottomY = mCanvasHeight - VIEW_MARGIN_VALUE;
		mKLineHeight = mKLineBottomY - mKLineTopY;

		Loger.e("mKLineViewWidth: " + mKLineViewWidth);

		// Rebuilt before the loading check so the crosshair and offset math always see the window
		// matching the current geometry.
		mCurrentData = generateKLineData();

		// The loading text takes priority, so no chart is drawn until setViewData or
		// setLoading(false) clears the flag.
		if (mLoading) {
			drawInitLoading(canvas);
		} else {
			if (mCurrentData == null || mCurrentData.lineCounts == 0) {
				drawNoData(canvas);
			} else {
				// 坐标系
				drawCoordinate(canvas);
				// K线图
				drawKLines(canvas, mCurrentData);
				// 绘制MA
				drawMALines(canvas, mCurrentData);
				// 绘制最大值和最小值
				drawXRayText(canvas, mCurrentData);

				// Overlay drawn on top of the chart while a load-more request is pending.
				if (mRefreshing) {
					mTextPaint.setTextSize(40);
					canvas.drawText("正在加载...", mKLineLeftX + mKLineViewWidth / 2, mKLineTopY + mKLineHeight / 2, mTextPaint);
				}

				if (mShowCross) {
					drawCrossLine(canvas);
				}
			}
		}
	}

	/**
	 * Replaces all data and returns to the newest end. viewData must not be null, because size()
	 * is called on it first.
	 */
	public void setViewData(List<KLineEntity> viewData, float last) {
		this.mViewData = viewData;
		this.mLastClose = last;
		this.mLoading = false;
		// A page of fewer than 200 entries is treated as the last one, which stops further load
		// requests at the oldest edge.
		if (viewData.size() < 200) {
			mHasMoreData = false;
		} else {
			mHasMoreData = true;
		}

		// 重置数据后还原X坐标
		currentOffsetX = 0;

		if (mViewData != null) {
			// Scrollable width is one extra slot past the data. With pitch 12+4=16 and 250 entries
			// it is 16*251=4016 pixels.
			totalDataWidth = (int) ((mCandleWidth + mGapWidth) * (mViewData.size() + 1));
			Loger.e("totalDataWidth: " + totalDataWidth);
		}

		invalidate();
	}

	/**
	 * 加载更多数据
	 * 
	 * @param viewData
	 * @param last
	 */
	public void appendViewData(List<KLineEntity> viewData, float last) {
		// Only clears the flag; a full page leaves whatever value was set before.
		if (viewData.size() < 200) {
			mHasMoreData = false;
		}

		// Older entries go in front, and the caller's list becomes the stored list. mViewData must
		// already be set.
		viewData.addAll(mViewData);

		this.mViewData = viewData;
		this.mLastClose = last;
		this.mLoading = false;
		this.mRefreshing = false;
		// Clears the pull distance so the next pull starts from zero.
		mRefreshX = 0;

		totalDataWidth = (int) ((mCandleWidth + mGapWidth) * (mViewData.size() + 1));
		Loger.e("totalDataWidth: " + totalDataWidth);

		invalidate();
	}

	/**
	 * 设置当前偏移
	 * 
	 * @param offsetX
	 */
	public void setCurrentOffsetX(int offsetX) {
		// offsetX is the finger delta (last x minus new x), so dragging right by 30 gives -30 and
		// raises the offset by 30, revealing earlier entries.
		currentOffsetX -= offsetX;
		Loger.e("currentOffsetX: " + currentOffsetX);
		// 重置左边
		if (currentOffsetX < 0) {
			currentOffsetX = 0;
		} else if (currentOffsetX >= (totalDataWidth - mKLineViewWidth)) {
			if (mHasMoreData && !mRefreshing) {
				this.requestMoreData();
			}

			currentOffsetX = (int) (totalDataWidth - mKLineViewWidth);
		} else {
			invalidate();
		}
	}

	public void setRefreshX(int distanceX) {
		// Accumulates the pull in the same sign convention as setCurrentOffsetX and caps it at
		// REFRESH_MAX_OFFSET+20.
		mRefreshX -= distanceX;
		Loger.e("mRefreshX: " + mRefreshX);

		// 不超过最大值
		if (mRefreshX > (REFRESH_MAX_OFFSET + 20)) {
			mRefreshX = (int) (REFRESH_MAX_OFFSET + 20);
		}

		invalidate();
	}

	/**
	 * 设置窗口缩放
	 * 
	 * @param changeValue
	 */
	public void setViewZoom(float changeValue) {
		// Candle width is clamped to 4..36. Starting at 12, a step of -2 gives 10, and because 12
		// > 10 the gap also drops from 4 to 2.
		this.mCandleWidth += changeValue;

		// 修正
		if (mCandleWidth < MIN_CANDLE_WIDTH) {
			mCandleWidth = MIN_CANDLE_WIDTH;
		} else if (mCandleWidth > MAX_CANDLE_WIDTH) {
			mCandleWidth = MAX_CANDLE_WIDTH;
		}

		// Gap follows only while candles are narrower than their initial width, and it is clamped
		// to 2..6.
		if (INIT_CANDLE_WIDTH > mCandleWidth && mCandleWidth >= MIN_CANDLE_WIDTH) {
			this.mGapWidth += changeValue;

			if (mGapWidth < MIN_CANDLE_GAP_WIDTH) {
				mGapWidth = MIN_CANDLE_GAP_WIDTH;
			} else if (mGapWidth > MAX_CANDLE_GAP_WIDTH) {
				mGapWidth = MAX_CANDLE_GAP_WIDTH;
			}
		}

		if (mViewData != null) {
			// The offset stays in pixels, so after a zoom the same offset maps to a different
			// number of entries and the window shifts.
			totalDataWidth = (int) ((mCandleWidth + mGapWidth) * (mViewData.size() + 1));
			Loger.e("totalDataWidth: " + totalDataWidth);
		}

		invalidate();
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.mHasMoreData = hasMoreData;
	}

	public void setRefreshListener(OnRefreshListener refreshListener) {
		this.mRefreshListener = refreshListener;
	}

	public void setTouchChangeListener(OnTouchChangeListener touchChangeListener) {
		this.touchChangeListener = touchChangeListener;
	}

	public void setLoading(boolean loading) {
		this.mLoading = loading;
		invalidate();
	}

	/**
	 * While true, onTouchEvent ignores every event, so this must be cleared, or appendViewData
	 * called, to restore touch.
	 */
	public void setRefreshing(boolean refreshing) {
		this.mRefreshing = refreshing;
		invalidate();
	}

	/**
	 * Receives the full list size at the moment the oldest edge is reached with more data flagged.
	 */
	public interface OnRefreshListener {
		public void onRefreshLoad(int dataSize);
	}

	/**
	 * onTouchChanged receives the HTML crosshair label on each crosshair draw; onReleaseTouch
	 * fires when a visible crosshair is dismissed.
	 */
	public interface OnTouchChangeListener {
		public void onTouchChanged(String data);

		public void onReleaseTouch();
	}

	/** 滑动计算辅助类 */
	private Scroller mScroller;
	/** 手机一次能滑动的最小速度 */
	private int mMinimumVelocity;
	/** 手机一次能滑动的最大速度 */
	private int mMaximumVelocity;

	private VelocityTracker mVelocityTracker;
	/**
	 * Id of the first finger, used to read the fling velocity on ACTION_UP.
	 */
	private int mPointerId;

	/**
	 * Last scroller x seen by computeScroll, so each frame passes only the delta;
	 * recycleVelocityTracker resets it to 0.
	 */
	private int oldPositionX;

	/**
	 * Returns the candle centre of the touched slot relative to the plot's left edge. With pointX
	 * 100, left 30 and pitch 16: slot (70/16)=4, result 4*16+6=70.
	 */
	public float getLineX(float pointX) {
		int position = (int) ((pointX - mKLineLeftX) / (mCandleWidth + mGapWidth));

		return position * (mCandleWidth + mGapWidth) + mCandleWidth / 2;
	}

	public KLineEntity getCrossEntity(float pointX) {
		// Same slot index as getLineX. Positions past the last entry fall back to it, and callers
		// keep pointX inside the plot through inScope.
		int position = (int) ((pointX - mKLineLeftX) / (mCandleWidth + mGapWidth));
		Loger.e("getCrossEntity-pointX: " + pointX + " position: " + position + " total: " + mCurrentData.entities.size());
		if (position >= mCurrentData.entities.size()) {
			position = mCurrentData.entities.size() - 1;
		}

		return mCurrentData.entities.get(position);
	}

	private KLineData generateKLineData() {
		if (mViewData != null && mViewData.size() > 0) {
			ArrayList<KLineEntity> viewDatas = new ArrayList<KLineEntity>();
			// Slot count is the width divided by pitch: 1020/16 gives 63 slots.
			int kLineSize = (int) (mKLineViewWidth / (mCandleWidth + mGapWidth));
			// 平移的偏移位置
			int viewCurrentOffsetX = (int) (currentOffsetX / (mCandleWidth + mGapWidth));
			// With 250 entries, begin = 250-20-63 = 167, so entries 167..229 are shown. It is
			// clamped at 0 once the offset reaches the oldest data.
			int begin = mViewData.size() - viewCurrentOffsetX - kLineSize;
			if (begin < 0) {
				begin = 0;
			}

			float firstClose = mLastClose;
			if (begin != 0) {
				// The entry just before the window supplies the reference close for the first
				// visible candle.
				firstClose = mViewData.get(begin - 1).close;
			}

			// 获得需要绘制的数据
			for (int i = begin; i < (begin + kLineSize); i++) {
				// Stops early when the list is shorter than the slot count, leaving the right-hand
				// slots empty.
				if (i >= mViewData.size()) {
					break;
				}

				viewDatas.add(mViewData.get(i));
			}

			// kLineSize is passed separately, so the builder knows the slot capacity as well as
			// the entries.
			return StockGraphicUtil.generateKLineData(viewDatas, kLineSize, firstClose);
		} else {
			return null;
		}
	}

	/**
	 * 没有数据时
	 * 
	 * @param canvas
	 */
	private void drawNoData(Canvas canvas) {
		// Centres the text. ascent is negative, so (height - ascent)/2 places the baseline half a
		// text height below the middle, which visually centres it.
		String noDataString = mContext.getString(R.string.no_data_now);
		mTextPaint.setTextSize(40);
		float dataStringTextWidth = mTextPaint.measureText(noDataString);
		float deltaX = (mCanvasWidth - dataStringTextWidth) / 2;

		float textHeight = mTextPaint.getFontMetrics().ascent;
		float deltaY = (mCanvasHeight - textHeight) / 2;
		canvas.drawText(noDataString, deltaX, deltaY, mTextPaint);
	}

	/**
	 * 初始加载或正在刷新
	 * 
	 * @param canvas
	 */
	private void drawInitLoading(Canvas canvas) {
		// Same centring as drawNoData, using the loading string.
		String noDataString = mContext.getString(R.string.loading_label);
		mTextPaint.setTextSize(40);
		float dataStringTextWidth = mTextPaint.measureText(noDataString);
		float deltaX = (mCanvasWidth - dataStringTextWidth) / 2;

		float textHeight = mTextPaint.getFontMetrics().ascent;
		float deltaY = (mCanvasHeight - textHeight) / 2;
		canvas.drawText(noDataString, deltaX, deltaY, mTextPaint);
	}

	/**
	 * 绘制坐标系
	 * 
	 * @param canvas
	 */
	private void drawCoordinate(Canvas canvas) {
		// The outer frame starts 15 pixels above mKLineTopY and ends 15 pixels below
		// mKLineBottomY, leaving room for the wick ends and labels.
		float mLeftX = VIEW_MARGIN_VALUE;
		float mRightX = mCanvasWidth - VIEW_MARGIN_VALUE;
		float mTopY = VIEW_MARGIN_VALUE;
		float mBottomY = mCanvasHeight - VIEW_MARGIN_VALUE - COORDINATE_VOLUME_HEIGHT - COORDINATE_VOLUME_SPLIT;

		mCLinePaint.setColor(mCoordinateColor);
		// 绘制上边X轴
		canvas.drawLine(mLeftX, mTopY, mRightX, mTopY, mCLinePaint);
		// 绘制右边Y轴
		canvas.drawLine(mRightX, mTopY, mRightX, mBottomY, mCLinePaint);
		// 绘制大的底X轴
		canvas.drawLine(mRightX, mBottomY, mLeftX, mBottomY, mCLinePaint);// 下边
		// 绘制左边Y轴
		canvas.drawLine(mLeftX, mBottomY, mLeftX, mTopY, mCLinePaint);

		// Five horizontal lines split the K-line plot into four equal bands; with a 360 pixel
		// height each band is 90 pixels.
		float mStep = (mKLineBottomY - mKLineTopY) / 4;
		// 绘制K线横线最顶部
		canvas.drawLine(mKLineLeftX, mKLineTopY, mKLineRightX, mKLineTopY, mCLinePaint);
		// 绘制K线最底部
		canvas.drawLine(mKLineLeftX, mKLineBottomY, mKLineRightX, mKLineBottomY, mCLinePaint);
		// 第一个
		canvas.drawLine(mKLineLeftX, mKLineTopY + mStep, mKLineRightX, mKLineTopY + mStep, mCLinePaint);
		// 第二个
		canvas.drawLine(mKLineLeftX, mKLineTopY + mStep * 2, mKLineRightX, mKLineTopY + mStep * 2, mCLinePaint);
		// 第三个
		canvas.drawLine(mKLineLeftX, mKLineBottomY - mStep, mKLineRightX, mKLineBottomY - mStep, mCLinePaint);

		// Volume的X轴
		canvas.drawLine(mKLineLeftX, mVolumeTopY, mKLineRightX, mVolumeTopY, mCLinePaint);
		// Closes the volume box on the right, bottom and left sides.
		canvas.drawLine(mKLineRightX, mVolumeTopY, mKLineRightX, mVolumeBottomY, mCLinePaint);
		canvas.drawLine(mKLineRightX, mVolumeBottomY, mKLineLeftX, mVolumeBottomY, mCLinePaint);
		canvas.drawLine(mKLineLeftX, mVolumeBottomY, mKLineLeftX, mVolumeTopY, mCLinePaint);

	}

	/**
	 * 绘制K线图
	 * 
	 * @param canvas
	 * @param data
	 */
	private void drawKLines(Canvas canvas, KLineData data) {

		// 计算缩放系数
		float factor = mKLineHeight / (data.maxValue - data.minValue);
		/** 涨的颜色 */
		int redColor;
		/** 跌的颜色 */
		int greenColor;
		// 从preferences中读取设置红涨绿跌的状态
		int flag = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0);

		// Preference 0 keeps red for rising and green for falling; any other value swaps the two
		// colors.
		if (flag == 0) {
			redColor = mContext.getResources().getColor(R.color.text_red_color);
			greenColor = mContext.getResources().getColor(R.color.text_green_color);
		} else { // 绿涨红跌
			redColor = mContext.getResources().getColor(R.color.text_green_color);
			greenColor = mContext.getResources().getColor(R.color.text_red_color);
		}

		// Slot i sits at left + i*pitch + half a candle, the same position getLineX uses, so the
		// crosshair lands on candle centres.
		for (int i = 0; i < data.entities.size(); i++) {
			KLineEntity value = data.entities.get(i);

			// 计算线X坐标
			float lineX = mKLineLeftX + i * (mCandleWidth + mGapWidth) + mCandleWidth / 2;
			// Bar height is proportional to volume over the window's maxVolume, so the busiest
			// entry fills the whole 100 pixel box.
			float volumeTopY = mVolumeBottomY - (value.volume / data.maxVolume) * (mVolumeBottomY - mVolumeTopY);
			String dateString = data.dates.get(i).date;
			// Characters 2 through 8 of the date are split into three two-character pairs, so
			// every date must be at least 8 characters long.
			String[] beautiDate = { dateString.substring(2, 4), dateString.substring(4, 6), dateString.substring(6, 8) };
			String caption = beautiDate[0] + "-" + beautiDate[1] + "-" + beautiDate[2];

			// 获取日期字体的宽度
			mTextPaint.setTextSize(20);
			float textWidth = mTextPaint.measureText(caption);
			float textHeight = mTextPaint.getFontMetrics().ascent;

			// 绘制日历时间和整个坐标系的X轴
			float labelTopY = mKLineBottomY + textHeight + COORDINATE_VOLUME_SPLIT + 15;
			// Every 20th slot gets separator lines through both panels. Inside this branch i%10 is
			// always 0, so each separator is labelled, and the label is right-aligned when the
			// separator falls on the last slot.
			if (i % 20 == 0 && i != 0) {
				// 背景分隔线
				mVLinePaint.setColor(mCoordinateColor);
				canvas.drawLine(lineX, mKLineTopY - COORDINATE_VERTICAL_MARGIN_VALUE, lineX, mKLineBottomY
						+ COORDINATE_VERTICAL_MARGIN_VALUE, mCLinePaint);

				canvas.drawLine(lineX, mVolumeTopY, lineX, mVolumeBottomY, mCLinePaint);
				if (i == data.lineCounts - 1) {
					canvas.drawText(caption, lineX - textWidth, labelTopY, mTextPaint);
				} else if (i % 10 == 0) {
					canvas.drawText(caption, lineX - textWidth / 2, labelTopY, mTextPaint);
				}
			}

			float topCrossY;
			float bottomCrossY;
			float topLineY;
			float bottomLineY;
			float posVolumeBarTempTop = volumeTopY;
			float posVolumeBarTempBottom = mVolumeBottomY;
			float closeTemp = value.close;
			float openTemp = value.open;
			// Equal open and close are nudged apart by 0.01 so the candle picks a color. With
			// open=close=10 and last 10.5 the open becomes 10.01 (falling); with last 10 the close
			// becomes 10.01 (rising).
			if (closeTemp == openTemp && closeTemp > 0) {
				// 当开盘价和收盘价相等的时候, 为了区分涨跌的情况, 将开盘价或收盘价加0.01;
				if (openTemp < value.last) {
					openTemp += 0.01;
				} else {
					closeTemp += 0.01;
				}
			}

			// 纠正开收盘值，收盘小于开盘值
			if (closeTemp > openTemp) {
				topCrossY = mKLineBottomY - (closeTemp - data.minValue) * factor;
				bottomCrossY = mKLineBottomY - (openTemp - data.minValue) * factor;
			} else {
				topCrossY = mKLineBottomY - (openTemp - data.minValue) * factor;
				bottomCrossY = mKLineBottomY - (closeTemp - data.minValue) * factor;
			}

			// Wick runs from high to low at the candle centre, drawn with the thinner line paint.
			topLineY = mKLineBottomY - (value.high - data.minValue) * factor;
			bottomLineY = mKLineBottomY - (value.low - data.minValue) * factor;

			// Body and volume bar are thick strokes whose width equals the candle width, drawn
			// along the centre line.
			if (closeTemp > openTemp) {// 涨
				// 绘制LineY
				mVLinePaint.setColor(redColor);
				canvas.drawLine(lineX, topLineY, lineX, bottomLineY, mVLinePaint);
				// 设置画笔颜色
				mCandlePaint.setColor(redColor);
				// 设置合适的线宽
				mCandlePaint.setStrokeWidth(mCandleWidth);
				// 绘制涨的竖线
				canvas.drawLine(lineX, topCrossY, lineX, bottomCrossY, mCandlePaint);
				// 绘制交易量
				canvas.drawLine(lineX, posVolumeBarTempTop, lineX, posVolumeBarTempBottom, mCandlePaint);
			} else {// 跌或相等时，按跌处理
				// 绘制LineY
				mVLinePaint.setColor(greenColor);
				canvas.drawLine(lineX, topLineY, lineX, bottomLineY, mVLinePaint);

				// 设置画笔颜色
				mCandlePaint.setColor(greenColor);
				// 设置合适的线宽
				mCandlePaint.setStrokeWidth(mCandleWidth);
				// 绘制跌的竖线
				canvas.drawLine(lineX, topCrossY, lineX, bottomCrossY, mCandlePaint);
				// 绘制交易量
				canvas.drawLine(lineX, posVolumeBarTempTop, lineX, posVolumeBarTempBottom, mCandlePaint);
			}

		}
	}

	/**
	 * Each MA is built as one path: the first plotted point moves to its position, and later
	 * points connect from there.
	 */
	private void drawMALines(Canvas canvas, KLineData data) {
		Path mMA5Path = new Path();
		Path mMA10Path = new Path();
		Path mMA20Path = new Path();

		boolean is5firstMove = false;
		boolean is10firstMove = false;
		boolean is20firstMove = false;

		// 绘制MA
		for (int i = 0; i < data.lineCounts; i++) {
			KLineEntity kLineEntity = data.entities.get(i);

			// 计算缩放系数
			float factor = mKLineHeight / (data.maxValue - data.minValue);
			// 计算线X坐标
			float lineX = mKLineLeftX + i * (mCandleWidth + mGapWidth) + mCandleWidth / 2;
			// 绘制MA5
			if (kLineEntity.ma5 > 0) {
				float lineY = mKLineBottomY - (kLineEntity.ma5 - data.minValue) * factor;

				if (lineY > 0 & !is5firstMove) {
					mMA5Path.moveTo(lineX, lineY);
					is5firstMove = true;
				} else if (lineY > 0 & is5firstMove) {
					mMA5Path.lineTo(lineX, lineY);
				}
				// 绘制MA10
				if (kLineEntity.ma10 > 0) {
					lineY = mKLineBottomY - (kLineEntity.ma10 - data.minValue) * factor;

					if (lineY > 0 & !is10firstMove) {
						mMA10Path.moveTo(lineX, lineY);
						is10firstMove = true;
					} else if (lineY > 0 & is10firstMove) {
						mMA10Path.lineTo(lineX, lineY);
					}

					if (kLineEntity.ma20 > 0) {
						lineY = mKLineBottomY - (kLineEntity.ma20 - data.minValue) * factor;

						if (lineY > 0 & !is20firstMove) {
							mMA20Path.moveTo(lineX, lineY);
							is20firstMove = true;
						} else if (lineY > 0 & is20firstMove) {
							mMA20Path.lineTo(lineX, lineY);
						}
					}
				}
			}
		}

		// Legends sit in the top-right corner just below mKLineTopY. MA20 is rightmost and each
		// following label shifts left by its own width plus 10.
		float textHeight = mMATextPaint.getFontMetrics().top;
		float textY = mKLineTopY - textHeight;
		float textX = mKLineRightX - mMATextPaint.measureText(" MA10 ") - 10;

		mMALinePaint.setColor(mMA20Color);
		mMATextPaint.setColor(mMA20Color);

		// 绘制MA
		canvas.drawPath(mMA20Path, mMALinePaint);
		// 绘制MA标志
		canvas.drawText(" MA20 ", textX, textY, mMATextPaint);

		mMALinePaint.setColor(mMA10Color);
		mMATextPaint.setColor(mMA10Color);

		// 绘制MA
		canvas.drawPath(mMA10Path, mMALinePaint);
		// 绘制MA标志
		textX -= mMALinePaint.measureText(" MA10 ") + 10;
		canvas.drawText(" MA10 ", textX, textY, mMATextPaint);

		mMALinePaint.setColor(mMA5Color);
		mMATextPaint.setColor(mMA5Color);

		// 绘制MA5
		canvas.drawPath(mMA5Path, mMALinePaint);
		// 绘制MA5标志
		textX -= mMALinePaint.measureText(" MA5 ") + 10;
		canvas.drawText(" MA5 ", textX, textY, mMATextPaint);

		// 还原画笔宽度
		mMALinePaint.setStrokeWidth(mVLineWidth);

	}

	/**
	 * Labels the window's high at top-left, its low just above the plot bottom, and the max volume
	 * at the top of the volume box.
	 */
	private void drawXRayText(Canvas canvas, KLineData data) {
		float textHeight = mTextPaint.getFontMetrics().ascent;
		String maxValue = formatText(data.maxValue);
		String minValue = formatText(data.minValue);
		// Volume is shown in units of one million: 25000000 becomes 25.0 and is printed as
		// "25.00".
		String volume = formatText(data.maxVolume / 10000 / 100);

		float maxX = mKLineLeftX + 10;
		float maxY = mKLineTopY - textHeight;

		// 最大值
		canvas.drawText(maxValue, maxX, maxY, mTextPaint);

		float minX = mKLineLeftX + 10;
		// Adding the negative ascent lifts the baseline so the low label stays inside the plot, 5
		// pixels up.
		float minY = mKLineBottomY + textHeight + 5;
		// 最小值
		canvas.drawText(minValue, minX, minY, mTextPaint);

		float volumeX = mKLineLeftX + 10;
		float volumeY = mVolumeTopY - textHeight;
		// 最大交易量
		canvas.drawText(volume, volumeX, volumeY, mTextPaint);

	}

	/**
	 * The vertical line always follows the finger's slot. The horizontal close line and the label
	 * are produced only when a touch listener is set.
	 */
	private void drawCrossLine(Canvas canvas) {
		if (!inScope(mCurrentCrossX)) {
			return;
		}

		mCLinePaint.setColor(Color.rgb(244, 244, 244));

		// getLineX is relative to the plot, so the left edge is added back here.
		float drawX = getLineX(mCurrentCrossX) + mKLineLeftX;
		// 竖线 目前交易量与线平行
		canvas.drawLine(drawX, mKLineTopY, drawX, mVolumeBottomY, mCLinePaint);

		if (touchChangeListener != null) {
			KLineEntity mKLineEntity = getCrossEntity(mCurrentCrossX);
			// 计算缩放系数
			float factor = mKLineHeight / (mCurrentData.maxValue - mCurrentData.minValue);
			// 计算线Y坐标
			float drawY = mKLineBottomY - (mKLineEntity.close - mCurrentData.minValue) * factor;

			// 横线
			canvas.drawLine(mKLineLeftX, drawY, mKLineRightX, drawY, mCLinePaint);
			
			String date = mKLineEntity.date.substring(2, 4)+"-"+mKLineEntity.date.substring(4, 6)+"-"+mKLineEntity.date.substring(6, 8);

			String mHighValue = String.format(Locale.getDefault(), fragment, getColor(mKLineEntity.high - mKLineEntity.last),
					StockGraphicUtil.formatPrice(mKLineEntity.high));
			String mOpenValue = String.format(Locale.getDefault(), fragment, getColor(mKLineEntity.open - mKLineEntity.last),
					StockGraphicUtil.formatPrice(mKLineEntity.open));
			String mLowValue = String.format(Locale.getDefault(), fragment, getColor(mKLineEntity.low - mKLineEntity.last),
					StockGraphicUtil.formatPrice(mKLineEntity.low));
			String mCloseValue = String.format(Locale.getDefault(), fragment, getColor(mKLineEntity.close - mKLineEntity.last),
					StockGraphicUtil.formatPrice(mKLineEntity.close));
			// Change percent against the previous close: close 10.5 with last 10 gives 5.
			float chan = ((mKLineEntity.close - mKLineEntity.last) / mKLineEntity.last) * 100;
			String mChange = String.format(Locale.getDefault(), fragment, getColor(chan), StockGraphicUtil.formatPrice(chan) + "%");
			String formatLabel = String.format(Locale.getDefault(), crossLabel, date, mOpenValue, mHighValue, mCloseValue,
					mLowValue, mChange);
			
			// An extra field is appended only when percent is non-negative.
			if (mKLineEntity.percent >= 0) {
				String tmpValue = "<font color=\"#F4F4F4\">&nbsp;&nbsp;换&nbsp;&nbsp;" + StockGraphicUtil.formatPrice(mKLineEntity.percent) + "%</font>";
				formatLabel += tmpValue;
			}

			touchChangeListener.onTouchChanged(formatLabel);
		}

	}

	/**
	 * 判断是否在显示屏里面
	 * 
	 * @param pX
	 * @return
	 */
	private boolean inScope(float pX) {
		// Both edges count as inside.
		if (pX < mKLineLeftX) {
			return false;
		} else if (pX > mKLineRightX) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 小数位不足两位时格式化为两位小数
	 * 
	 * @param price
	 * @return
	 */
	private String formatText(float price) {
		// Pads short fractions to two places: 12.5 gives "12.50" and 7.0 gives "7.00", while
		// 12.345 is returned unchanged. If the split fails, the plain string is returned.
		String s = String.valueOf(price);
		DecimalFormat dd = new DecimalFormat("0.00");

		try {
			if (s.split("\\.").length <= 1 || s.split("\\.")[1].length() < 2) {
				return dd.format(price);
			}
		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * @param posneg
	 * @return
	 */
	private String getColor(float posneg) {
		// 平
		String s = "#65656c";
		// Picks a fixed hex color by sign, with zero mapped to the neutral gray.
		if (posneg > 0) {
			// 涨
			s = "#b2312a";
		} else if (posneg < 0) {
			// 跌
			s = "#097f2a";
		}
		return s;
	}

	/**
	 * Shows pull-to-load text that moves right with the pull distance, capped at 300. The text
	 * changes from the pull prompt to the release prompt at the threshold, and shows the loading
	 * text while a request is pending.
	 */
	private void drawPullIndicator(Canvas canvas) {
		mTextPaint.setTextSize(40);

		// 横拉的偏移
		int tempRefreshX = mRefreshX;

		// 超过最大值
		if (tempRefreshX > REFRESH_MAX_OFFSET) {
			tempRefreshX = (int) REFRESH_MAX_OFFSET;
		}

		// Limits the text to a band 100 pixels inside the top and bottom of the plot.
		canvas.clipRect(mKLineLeftX, mKLineTopY + 100, mKLineLeftX + mKLineViewWidth, mKLineBottomY - 100);
		canvas.save();
		if (mRefreshing) {
			canvas.drawText("正在加载...", mKLineLeftX + tempRefreshX, mKLineTopY + mKLineHeight / 2, mTextPaint);

		} else if (mRefreshX < REFRESH_MAX_OFFSET) {
			canvas.drawText("横拉加载更多", mKLineLeftX + tempRefreshX, mKLineTopY + mKLineHeight / 2, mTextPaint);

		} else {
			canvas.drawText("放开加载更多", mKLineLeftX + tempRefreshX, mKLineTopY + mKLineHeight / 2, mTextPaint);

		}
		canvas.restore();

		mTextPaint.setTextSize(20);
	}

	/** 初始化模式 */
	static final int NONE = 0;
	/** 移动模式 */
	static final int DRAG = 1;
	/** 缩放模式 */
	static final int ZOOM = 2;
	/** 当前模式 */
	private int mode = NONE;
	/** 两根手指的距离 */
	private float oldDist;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a load is pending every event is ignored but still consumed.
		if (!this.mRefreshing) {
			Loger.w("event.ACTION: " + event.getAction());

			// Every event feeds the tracker so that ACTION_UP can measure the fling velocity.
			initVelocityTrackerIfNotExists();
			mVelocityTracker.addMovement(event);
			float x = event.getX();
			float y = event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// Records the first finger, starts a fresh velocity sample, stops any running
				// fling and arms the long press.
				mPointerId = event.getPointerId(0);
				initOrResetVelocityTracker();

				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}

				mLastTouchX = x;
				mOnPressDown = true;
				Loger.d(TAG, "mode=DRAG");
				mode = DRAG;
				// 长摁时
				mLastMotionX = (int) x;
				mLastMotionY = (int) y;

				postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());

				mCurrentCrossX = x;

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Velocity is in pixels per second. It is negated so that, through computeScroll's
				// deltas, a rightward flick raises the offset just as a rightward drag does.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int initialVelocity = (int) mVelocityTracker.getXVelocity(mPointerId);

				// 速度大于滑动最小速度的时候才执行
				if (Math.abs(initialVelocity) > mMinimumVelocity) {
					fling(-initialVelocity);
				}

				recycleVelocityTracker();

				removeCallbacks(mLongPressRunnable);
				resetCrossLine();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				// Movement beyond 20 pixels on either axis cancels a pending long press, but a
				// crosshair already showing stays up.
				if (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math.abs(mLastMotionY - y) > TOUCH_SLOP) {
					removeCallbacks(mLongPressRunnable);
				}
				mCurrentCrossX = x;

				// Once the crosshair is up, moves only redraw it at the new x and do not scroll.
				if (mShowCross) {
					invalidate();
				} else if (mode == DRAG) {
					// The delta is taken from the previous move event, so the offset follows the
					// finger pixel for pixel.
					int distanceX = (int) (mLastTouchX - x);
					mLastTouchX = x;
					setCurrentOffsetX(distanceX);
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					Loger.d(TAG, "newDist=" + newDist);

					// Each 50 pixel change in finger spacing steps the candle width by 2, then
					// rebases the spacing so that the next step needs another 50.
					if (Math.abs(newDist - oldDist) > 50f) {
						if ((newDist - oldDist) > 0) {
							setViewZoom(2);
						} else {
							setViewZoom(-2);
						}

						oldDist = spacing(event);
					}
				}
			} else if ((event.getAction() == MotionEvent.ACTION_CANCEL)) {
				recycleVelocityTracker();

				removeCallbacks(mLongPressRunnable);
				resetCrossLine();
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
				if (mode == ZOOM) {
					mode = NONE;
					Loger.d(TAG, "mode=NONE");
				}

				removeCallbacks(mLongPressRunnable);
				resetCrossLine();
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
				// A second finger enters zoom only when the fingers are more than 10 pixels apart.
				oldDist = spacing(event);
				Loger.d(TAG, "oldDist=" + oldDist);
				if (oldDist > 10f) {
					mode = ZOOM;
					Loger.d(TAG, "mode=ZOOM");

				}

				removeCallbacks(mLongPressRunnable);
				resetCrossLine();
			}
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	private void resetCrossLine() {
		// The listener hears a release only if the crosshair was actually showing; the flag is
		// cleared in every case.
		if (mShowCross && touchChangeListener != null) {
			touchChangeListener.onReleaseTouch();

			if (mShowCross) {
				invalidate();
			}
		}

		mShowCross = false;
	}

	// 计算两指之间的距离
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers, so it needs at least two fingers down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public void computeScroll() {
		// Each animation frame passes the scroller's x change since the last frame to
		// setCurrentOffsetX, and keeps the frames coming while the fling runs.
		if (mScroller.computeScrollOffset()) {
			final int newX = mScroller.getCurrX();
			setCurrentOffsetX(newX - oldPositionX);
			oldPositionX = newX;
			postInvalidate();
		}
	}

	private void initOrResetVelocityTracker() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	private void initVelocityTrackerIfNotExists() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		// Resetting to 0 right after a fling starts makes the first computeScroll delta the
		// scroller x itself.
		oldPositionX = 0;
	}

	private void requestMoreData() {
		// Setting this first blocks touch input and stops setCurrentOffsetX from requesting again
		// until the load finishes.
		this.mRefreshing = true;
		if (this.mRefreshListener != null && this.mViewData != null) {
			this.mRefreshListener.onRefreshLoad(this.mViewData.size());
		}
	}

	private void resetRefresh() {
		// Only a pull that reached the threshold issues a load request.
		if (mRefreshX >= REFRESH_MAX_OFFSET) {
			this.mRefreshing = true;
			if (this.mRefreshListener != null && this.mViewData != null) {
				this.mRefreshListener.onRefreshLoad(this.mViewData.size());
			}
		}

		setRefreshX(0);

		mOnPressDown = false;
	}

	private void fling(int velocityX) {
		// Limits are absolute scroller positions of plus or minus the plot width, so when
		// getScrollX() is 0 one fling travels at most one plot width of offset.
		int minX = -(int) (mKLineViewWidth);
		int maxX = (int) (mKLineViewWidth);

		mScroller.fling(getScrollX(), getScrollY(), velocityX, 0, minX, maxX, 0, 0);
		postInvalidate();
	}
}
