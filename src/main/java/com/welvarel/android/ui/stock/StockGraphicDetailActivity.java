/*
 * Shows a full-screen chart for one stock: an intraday minute chart, a five-day chart, or a day,
 * week or month K-line. onCreate reads the stock code, name and starting chart index from the
 * launching Intent. Every chart change then goes through requestLandscapeData, which builds a kql
 * query, sends it with NetClient and feeds the parsed reply into StockMinuteView or
 * LandscapeKLineGraphic and into the HTML title line. stockPosition is the shared state that picks
 * the chart, the request and whether the refresh runnable is scheduled. The minute and five-day
 * charts reload every 60 s through RefreshMinuteThread on a background HandlerThread; that refresh
 * is removed on switching to a K-line and in onStop, and reposted by later onResume calls.
 */
package com.welvarel.android.ui.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.graphic.StockGraphicUtil;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.graphic.kline.LandscapeKLineGraphic;
import com.welvarel.android.graphic.minute.StockMinuteView;
import com.welvarel.android.model.graphic.StockDetailMinuteResult;
import com.welvarel.android.model2.stock.StockDetail5DayResult;
import com.welvarel.android.model2.stock.StockDetailKLineResult;
import com.welvarel.android.utils.Loger;

import java.util.Locale;
import java.util.Map;

/**
 * 股票详情：横向股票走势页面
 */
public class StockGraphicDetailActivity extends BaseActivity {

    /**
     * Intent extra keys written by openGraphicDetail and read in initData; CODE and NAME carry
     * strings, POSITION carries the int chart index.
     */
    public static final String INTENT_PARAMETER_CODE = "INTENT_PARAMETER_CODE";

    public static final String INTENT_PARAMETER_NAME = "INTENT_PARAMETER_NAME";

    public static final String INTENT_PARAMETER_POSITION = "INTENT_PARAMETER_POSITION";

    /**
     * One tag shared by the minute, five-day and K-line requests sent from requestLandscapeData.
     */
    private static final String REQUEST_DATA_TAG = "LANDSCAPE_STOCK_GRAPHIC_DATA_REQUEST";

    /**
     * Background thread whose looper runs mHandler; it is created once in initData and quit in
     * onDestroy.
     */
    private HandlerThread mHandlerThread;

    /**
     * Every schedule of the auto-refresh goes through this handler, so removeCallbacks(mThread) on
     * it cancels any pending refresh.
     */
    private Handler mHandler;

    private String stockCode;

    private String stockName;

    /**
     * Selected chart: 0 minute, 1 five-day, 2 day K-line, 3 week K-line, 4 month K-line. Values
     * below 2 use minuteView and the 60 s refresh; 2 to 4 use kLineView and the adjustment picker.
     */
    private int stockPosition;

    /**
     * Last parsed five-day response; it is replaced on each successful five-day load and becomes
     * null when parsing yields nothing.
     */
    private StockDetail5DayResult fiveDayResult;

    /**
     * Labels shown in the adjustment dialog. The chosen index becomes the fqType passed to
     * requestLandscapeData, where 0 maps to qfq, 1 to hfq and anything else to bfq.
     */
    private String[] mFQTypes = new String[] {
            "前复权", "后复权", "不复权"
    };

    /**
     * Adjustment index of the K-line now on screen. The paging listener reuses it when loading
     * older bars, and each switch to another K-line period resets it to 0.
     */
    private int mFQPosition = 0;

    /**
     * Title line with price, change, volume and time; it is hidden while mStockTouchText shows the
     * crosshair label.
     */
    private TextView mStockAttributes;

    private TextView mStockTouchText;

    private StockMinuteView minuteView;

    private LandscapeKLineGraphic kLineView;

    private TextView minuteBtn;

    private TextView fiveDayBtn;

    private TextView weekKlineBtn;

    private TextView dayKlineBtn;

    private TextView monthKlineBtn;

    private TextView mFQTextBtn;

    private ImageView mShowFQIcon;

    /**
     * A single instance is reused so that removeCallbacks can find every pending post of it.
     */
    private RefreshMinuteThread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_graphic_detail);

        initView();
        initData();
        initListener();
    }

    /**
     * Set by the first onResume, so the refresh is not posted again right after initData has
     * already loaded data and scheduled it.
     */
    private boolean notFirst = false;

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume is skipped. Later resumes follow an onStop that removed the refresh, so
        // a minute or five-day chart reloads at once and restarts its 60 s cycle; removeCallbacks
        // first keeps a single pending post.
        if (!notFirst) {
            notFirst = true;
        } else {
            if (stockPosition < 2) {
                mHandler.removeCallbacks(mThread);
                mHandler.post(mThread);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the auto-refresh while the screen is not visible; onResume starts it again.
        mHandler.removeCallbacks(mThread);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the refresh looper; any mThread still queued is dropped with it.
        mHandlerThread.quit();
    }

    /**
     * Binds the views the rest of the class uses; each cast assumes the layout declares that view
     * type for the id.
     */
    private void initView() {
        mStockAttributes = (TextView) findViewById(R.id.stock_attribute);
        mStockTouchText = (TextView) findViewById(R.id.stock_touch_text);

        minuteView = (StockMinuteView) findViewById(R.id.stock_minute_graphic);
        kLineView = (LandscapeKLineGraphic) findViewById(R.id.stock_kline_graphic);

        minuteBtn = (TextView) findViewById(R.id.stock_minute_graphic_btn);
        fiveDayBtn = (TextView) findViewById(R.id.stock_5day_graphic_btn);
        dayKlineBtn = (TextView) findViewById(R.id.stock_kline_graphic_btn);
        weekKlineBtn = (TextView) findViewById(R.id.stock_week_graphic_btn);
        monthKlineBtn = (TextView) findViewById(R.id.stock_month_graphic_btn);

        mFQTextBtn = (TextView) findViewById(R.id.kline_fq_type_btn);
        mShowFQIcon = (ImageView) findViewById(R.id.show_fq_icon);
    }

    private void initData() {
        // A missing position extra defaults to 0, the minute chart.
        stockCode = getIntent().getStringExtra(INTENT_PARAMETER_CODE);
        stockName = getIntent().getStringExtra(INTENT_PARAMETER_NAME);
        stockPosition = getIntent().getIntExtra(INTENT_PARAMETER_POSITION, 0);

        // Shows only the name with zeroed figures until the first response fills in the title.
        setTitleText(stockName, 0.f, 0.f, 0.f, 0.f, "");

        // Guarded so the thread and handler are created once per instance.
        if (mHandler == null) {
            mHandlerThread = new HandlerThread("autoRefresh");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        if (mThread == null) {
            mThread = new RefreshMinuteThread();
        }

        // Each branch shows the matching chart view, hides the adjustment controls for minute and
        // five-day, loads offset 0 with adjustment 0 and marks the tab. Only positions 0 and 1
        // schedule the first refresh, 60 s out. A position outside 0 to 4 matches no branch, so
        // nothing is requested or scheduled.
        if (stockPosition == 0) {
            minuteView.setVisibility(View.VISIBLE);
            kLineView.setVisibility(View.GONE);
            mFQTextBtn.setVisibility(View.GONE);
            mShowFQIcon.setVisibility(View.GONE);

            requestLandscapeData(0, 0, 0);
            setSelectState(minuteBtn);
            mHandler.postDelayed(mThread, 60000L);

        } else if (stockPosition == 1) {
            minuteView.setVisibility(View.VISIBLE);
            kLineView.setVisibility(View.GONE);
            mFQTextBtn.setVisibility(View.GONE);
            mShowFQIcon.setVisibility(View.GONE);

            requestLandscapeData(1, 0, 0);
            setSelectState(fiveDayBtn);
            mHandler.postDelayed(mThread, 60000L);

        } else if (stockPosition == 2) {
            minuteView.setVisibility(View.GONE);
            kLineView.setVisibility(View.VISIBLE);
            mFQTextBtn.setVisibility(View.VISIBLE);
            mShowFQIcon.setVisibility(View.VISIBLE);

            requestLandscapeData(2, 0, 0);
            setSelectState(dayKlineBtn);

        } else if (stockPosition == 3) {
            minuteView.setVisibility(View.GONE);
            kLineView.setVisibility(View.VISIBLE);
            mFQTextBtn.setVisibility(View.VISIBLE);
            mShowFQIcon.setVisibility(View.VISIBLE);

            requestLandscapeData(3, 0, 0);
            setSelectState(weekKlineBtn);

        } else if (stockPosition == 4) {
            minuteView.setVisibility(View.GONE);
            kLineView.setVisibility(View.VISIBLE);
            mFQTextBtn.setVisibility(View.VISIBLE);
            mShowFQIcon.setVisibility(View.VISIBLE);

            requestLandscapeData(4, 0, 0);

            setSelectState(monthKlineBtn);
        }

        // The label matches mFQPosition's starting value of 0.
        mFQTextBtn.setText(mFQTypes[0]);
    }

    /**
     * Refreshes the current minute or five-day chart and then schedules itself again 60 s later,
     * so one posting keeps a fixed one-minute cycle until removeCallbacks is called. It runs on
     * the looper of the "autoRefresh" thread and hands the request to the main thread.
     */
    private class RefreshMinuteThread implements Runnable {

        @Override
        public void run() {

            // This runs on the autoRefresh looper, so the request, which touches views, is handed
            // to the main thread. stockPosition is read when that inner runnable runs, so after a
            // switch between minute and five-day the new chart is the one refreshed.
            Loger.w("RefreshMinuteThread: position---- " + stockPosition);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestLandscapeData(stockPosition, 0, 0);
                }
            });

            // Reposting here keeps the cycle going by itself; only removeCallbacks or quitting the
            // looper stops it.
            if (mHandler != null) {
                mHandler.postDelayed(mThread, 60000L);
            }
        }
    }

    private void initListener() {
        // Touching either chart swaps the title line for a crosshair label, and releasing swaps it
        // back.
        minuteView.setOnTouchChangeListener(new StockMinuteView.OnTouchChangeListener() {

            @Override
            public void onTouchChanged(float price, String change, float amplitude, float ratio,
                    String time) {

                // The listener's amplitude and ratio arrive as getMinuteTouchText's volume and
                // diff parameters. So the 量 figure is amplitude/100, and the color follows ratio.
                setCrossLabel(
                        getMinuteTouchText(stockName, price, change, amplitude, ratio, time));
            }

            @Override
            public void onReleaseTouch() {

                mStockTouchText.setVisibility(View.GONE);
                mStockAttributes.setVisibility(View.VISIBLE);
            }
        });

        kLineView.setTouchChangeListener(new LandscapeKLineGraphic.OnTouchChangeListener() {

            @Override
            public void onTouchChanged(String label) {

                setCrossLabel(label);
            }

            @Override
            public void onReleaseTouch() {

                mStockTouchText.setVisibility(View.GONE);
                mStockAttributes.setVisibility(View.VISIBLE);
            }
        });

        // Fires when the K-line view asks for more bars. A non-zero offset is passed through and
        // makes the response append instead of replace, while the current period and adjustment
        // are kept.
        kLineView.setRefreshListener(new LandscapeKLineGraphic.OnRefreshListener() {

            @Override
            public void onRefreshLoad(int offset) {

                requestLandscapeData(stockPosition, offset, mFQPosition);
            }
        });

        // Closing ends the activity; onStop and onDestroy then cancel the refresh and quit its
        // thread.
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        minuteBtn.setOnClickListener(mGraphicSwitch);
        fiveDayBtn.setOnClickListener(mGraphicSwitch);
        dayKlineBtn.setOnClickListener(mGraphicSwitch);
        weekKlineBtn.setOnClickListener(mGraphicSwitch);
        monthKlineBtn.setOnClickListener(mGraphicSwitch);
        // This button is visible only for K-line charts, so the dialog normally appears only for
        // positions 2 to 4.
        mFQTextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(StockGraphicDetailActivity.this);
                builder.setTitle("请选择复权类型");
                builder.setItems(mFQTypes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking the label already shown does nothing. Otherwise the current
                        // K-line reloads from offset 0 with the new index; for positions 0 and 1
                        // only the label and mFQPosition change.
                        if (!mFQTextBtn.getText().toString().equals(mFQTypes[which])) {
                            mFQTextBtn.setText(mFQTypes[which]);
                            mFQPosition = which;

                            if (stockPosition == 2) {
                                requestLandscapeData(2, 0, which);
                            } else if (stockPosition == 3) {
                                requestLandscapeData(3, 0, which);
                            } else if (stockPosition == 4) {
                                requestLandscapeData(4, 0, which);
                            }
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Each branch acts only when its tab is not already selected, so repeated taps send no
     * request. stockPosition is updated before the request because the refresh runnable and the
     * paging listener read it.
     */
    View.OnClickListener mGraphicSwitch = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.stock_minute_graphic_btn) {
                if (stockPosition != 0) {
                    minuteView.setVisibility(View.VISIBLE);
                    kLineView.setVisibility(View.GONE);
                    mFQTextBtn.setVisibility(View.GONE);
                    mShowFQIcon.setVisibility(View.GONE);
                    stockPosition = 0;
                    requestLandscapeData(0, 0, 0);
                    setSelectState(minuteBtn);

                    // keep a single pending refresh when switching from the 5-day chart
                    mHandler.removeCallbacks(mThread);
                    mHandler.postDelayed(mThread, 60000L);
                }
            } else if (v.getId() == R.id.stock_5day_graphic_btn) {
                if (stockPosition != 1) {
                    minuteView.setVisibility(View.VISIBLE);
                    kLineView.setVisibility(View.GONE);
                    mFQTextBtn.setVisibility(View.GONE);
                    mShowFQIcon.setVisibility(View.GONE);
                    stockPosition = 1;
                    requestLandscapeData(1, 0, 0);
                    setSelectState(fiveDayBtn);

                    // keep a single pending refresh when switching from the minute chart
                    mHandler.removeCallbacks(mThread);
                    mHandler.postDelayed(mThread, 60000L);
                }
            } else if (v.getId() == R.id.stock_kline_graphic_btn) {
                // K-line tabs reset the adjustment to the first entry and cancel the minute
                // refresh, which these charts do not use.
                if (stockPosition != 2) {
                    minuteView.setVisibility(View.GONE);
                    kLineView.setVisibility(View.VISIBLE);
                    mFQTextBtn.setVisibility(View.VISIBLE);
                    mShowFQIcon.setVisibility(View.VISIBLE);
                    mFQTextBtn.setText(mFQTypes[0]);
                    mFQPosition = 0;
                    stockPosition = 2;
                    requestLandscapeData(2, 0, 0);
                    setSelectState(dayKlineBtn);

                    mHandler.removeCallbacks(mThread);
                }
            } else if (v.getId() == R.id.stock_week_graphic_btn) {
                if (stockPosition != 3) {
                    minuteView.setVisibility(View.GONE);
                    kLineView.setVisibility(View.VISIBLE);
                    mFQTextBtn.setVisibility(View.VISIBLE);
                    mShowFQIcon.setVisibility(View.VISIBLE);
                    mFQTextBtn.setText(mFQTypes[0]);
                    mFQPosition = 0;
                    stockPosition = 3;
                    requestLandscapeData(3, 0, 0);
                    setSelectState(weekKlineBtn);

                    mHandler.removeCallbacks(mThread);
                }
            } else if (v.getId() == R.id.stock_month_graphic_btn) {
                if (stockPosition != 4) {
                    minuteView.setVisibility(View.GONE);
                    kLineView.setVisibility(View.VISIBLE);
                    mFQTextBtn.setVisibility(View.VISIBLE);
                    mShowFQIcon.setVisibility(View.VISIBLE);
                    mFQTextBtn.setText(mFQTypes[0]);
                    mFQPosition = 0;
                    stockPosition = 4;
                    requestLandscapeData(4, 0, 0);
                    setSelectState(monthKlineBtn);

                    mHandler.removeCallbacks(mThread);
                }
            }
        }
    };

    /**
     * position picks the starting chart, using the same 0 to 4 meaning as stockPosition.
     */
    public static void openGraphicDetail(Context context, String stockCode, String stockName,
            int position) {

        Intent intent = new Intent(context, StockGraphicDetailActivity.class);
        intent.putExtra(INTENT_PARAMETER_CODE, stockCode);
        intent.putExtra(INTENT_PARAMETER_NAME, stockName);
        intent.putExtra(INTENT_PARAMETER_POSITION, position);
        context.startActivity(intent);
    }

    /**
     * Position 1 loads five-day data, 2 to 4 load K-lines, and every other value, including 0,
     * loads the intraday minute chart. offset and fqType affect only the K-line request.
     */
    private void requestLandscapeData(int position, int offset, int fqType) {

        if (position == 1) {
            minuteView.setLoadingState(true);

            // Asks in one request for the one-day and four-day minute lines plus a quote for the
            // same symbol, so the format call supplies stockCode three times.
            String queryTemp = "{\"mline\":[\"mline.d1\",{\"symbol\":\"%s\"}],"
                    + "\"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"last,time,vol,diff,change\"}],"
                    + "\"4line\":[\"mline.d4\",{\"symbol\":\"%s\"}]}";
            String query = String.format(Locale.getDefault(), queryTemp, stockCode, stockCode,
                    stockCode);
            String url = NetworkCommon.mergeUrl("kql?q=" + query);

            // The request key "mline.d1+d4" is compared again in onSuccess, so both strings must
            // change together.
            NetClient.getInstance().doRequest(REQUEST_DATA_TAG, "mline.d1+d4", true, url, null,
                    new NetClient.NetResponseListener() {

                        @Override
                        public void onSuccess(String keyword, String requestKey, String url,
                                Map<String, String> headers, String result) {

                            // Any exception from parsing or drawing is caught and shown as the
                            // common error toast instead of propagating.
                            try {
                                if (requestKey.equals("mline.d1+d4")) {
                                    fiveDayResult = StockDetail5DayResult.parseJsonToResult(result,
                                            stockCode);

                                    if (fiveDayResult != null) {
                                        setTitleText(stockName, fiveDayResult.price,
                                                fiveDayResult.change, fiveDayResult.volume,
                                                fiveDayResult.diff, fiveDayResult.time);

                                        minuteView.setMinuteData(
                                                StockGraphicUtil.generate5DayData(fiveDayResult, 0));
                                    } else {

                                        minuteView.setState(getString(R.string.no_data_now));
                                    }
                                }
                            } catch (Exception e) {
                                showToast(StockGraphicDetailActivity.this.getString(R.string.error_common), 0);
                            }
                        }

                        @Override
                        public void onFailed(String keyword, String requestKey, String url,
                                Map<String, String> headers, int errorCode, String errorString) {

                            // A network failure shows the service's message and puts the no-data
                            // state on the chart.
                            showToast(errorString, 0);
                            minuteView.setState(getString(R.string.no_data_now));
                        }

                        // The map-based overloads are left empty, so only the single-key callbacks
                        // above change the screen.
                        @Override
                        public void onFailed(Map<String, String> keywords, String type,
                                Map<String, String> urls, Map<String, String> originHeaders,
                                int errorCode, String errorString) {
                        }

                        @Override
                        public void onSuccess(Map<String, String> keywords, String type,
                                Map<String, String> urls, Map<String, String> originHeaders,
                                Map<String, String> result) {
                        }
                    });

        } else if (position == 2 || position == 3 || position == 4) {
            // Only first loads set the loading state; paging loads with offset above 0 do not.
            if (offset <= 0) {
                kLineView.setLoading(true);
            }

            String queryString = null;
            String queryTemp = "{\"kline\":[\"kline.%s\",{\"quote\":\"1\",\"type\":\"%s\","
                    + "\"symbol\":\"%s\",\"mtime\":0,\"offset\":%d,\"limit\":200}],"
                    + "\"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"preclose,last,time,vol,diff,change,high,open,low\"}]}";
            // Week and month share the key "notDay", and day uses "day". The key comes back in
            // onSuccess and is passed to parseJsonToResult along with the body.
            String requestKey = "notDay";
            String fqString = null;

            if (position == 2) {
                queryString = "day";
                requestKey = "day";
            } else if (position == 3) {
                queryString = "week";
            } else {
                queryString = "month";
            }

            // fqType 0 and 1 map to qfq and hfq; any other value, including 2, sends bfq.
            if (fqType == 0) {
                fqString = "qfq";
            } else if (fqType == 1) {
                fqString = "hfq";
            } else {
                fqString = "bfq";
            }

            // Locale.US keeps the %d offset in ASCII digits whatever the device locale. Example:
            // position 3, fqType 1 and offset 200 give kline.week with type hfq, offset 200 and
            // limit 200.
            String query = String.format(Locale.US, queryTemp, queryString, fqString,
                    stockCode, offset, stockCode);
            String url = NetworkCommon.mergeUrl("kql?q=" + query);

            NetClient.getInstance().doRequest(REQUEST_DATA_TAG, requestKey, true, url, null,
                    new NetClient.NetResponseListener() {

                        @Override
                        public void onSuccess(String keyword, String requestKey, String url,
                                Map<String, String> headers, String result) {

                            StockDetailKLineResult klineResult = StockDetailKLineResult.parseJsonToResult(
                                    result, stockCode, requestKey);
                            if (klineResult != null) {
                                // An offset above 0 means a paging load, so the bars are appended
                                // and the title is left alone. Otherwise the bar set is replaced
                                // and the title refreshed.
                                if (offset > 0) {
                                    kLineView.appendViewData(klineResult.mEntities,
                                            klineResult.mLastClose);
                                } else {
                                    kLineView.setViewData(klineResult.mEntities,
                                            klineResult.mLastClose);

                                    setTitleText(stockName, klineResult.price, klineResult.change,
                                            klineResult.volume, klineResult.diff, klineResult.time);
                                }
                            } else {
                                // With no parsable data, this clears the loading state set before
                                // the request.
                                kLineView.setLoading(false);
                            }
                        }

                        @Override
                        public void onFailed(String keyword, String requestKey, String url,
                                Map<String, String> headers, int errorCode, String errorString) {

                            showToast(errorString, 0);
                            kLineView.setLoading(false);
                        }

                        @Override
                        public void onFailed(Map<String, String> keywords, String type,
                                Map<String, String> urls, Map<String, String> originHeaders,
                                int errorCode, String errorString) {
                        }

                        @Override
                        public void onSuccess(Map<String, String> keywords, String type,
                                Map<String, String> urls, Map<String, String> originHeaders,
                                Map<String, String> result) {
                        }
                    });

        } else {
            // Intraday branch: requests the one-day minute line plus a quote with an empty fields
            // list.
            minuteView.setLoadingState(true);

            String queryPoly = "{\"mline\":[\"mline.d1\",{\"symbol\":\"%s\"}],"
                    + "\"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"\"}]}";
            String query = String.format(Locale.getDefault(), queryPoly, stockCode, stockCode);
            String url = NetworkCommon.mergeUrl("kql?q=" + query);

            NetClient.getInstance().doRequest(REQUEST_DATA_TAG, "", true, url, null,
                    new NetClient.NetResponseListener() {

                        @Override
                        public void onSuccess(String keyword, String requestKey, String url,
                                Map<String, String> headers, String result) {

                            StockDetailMinuteResult minuteResult = StockDetailMinuteResult.parseJson(
                                    result, stockCode);

                            // The title updates whenever parsing succeeds, even when the chart
                            // then shows a status text instead of data.
                            if (minuteResult != null) {
                                setTitleText(stockName, minuteResult.price, minuteResult.change,
                                        minuteResult.volume, minuteResult.diff, minuteResult.time);
                            }

                            // Status "L" is the only status that draws the minute line. Any other
                            // status shows the text StockStatusHelper returns for it, and a null
                            // result shows no data.
                            if (minuteResult != null && minuteResult.status.equals("L")) {
                                minuteView.setMinuteData(StockGraphicUtil.generateMinuteData(
                                        minuteResult, 0));
                            } else if (minuteResult != null) {
                                minuteView.setState(StockStatusHelper.getStockStateString(minuteResult.status));
                            } else {
                                minuteView.setState(getString(R.string.no_data_now));
                            }
                        }

                        @Override
                        public void onFailed(String keyword, String requestKey, String url,
                                Map<String, String> headers, int errorCode, String errorString) {

                            showToast(errorString, 0);
                            minuteView.setState(getString(R.string.no_data_now));
                        }

                        @Override
                        public void onFailed(Map<String, String> keywords, String type,
                                Map<String, String> urls, Map<String, String> originHeaders,
                                int errorCode, String errorString) {
                        }

                        @Override
                        public void onSuccess(Map<String, String> keywords, String type,
                                Map<String, String> urls, Map<String, String> originHeaders,
                                Map<String, String> result) {
                        }
                    });
        }
    }

    /**
     * Resets all five tabs to the off background and secondary text color, then marks btn as on;
     * btn is expected to be one of the five tabs.
     */
    private void setSelectState(TextView btn) {

        minuteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.graphic_off_tab_bg));
        fiveDayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.graphic_off_tab_bg));
        dayKlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.graphic_off_tab_bg));
        weekKlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.graphic_off_tab_bg));
        monthKlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.graphic_off_tab_bg));

        minuteBtn.setTextColor(getResources().getColor(R.color.sub_text_color));
        fiveDayBtn.setTextColor(getResources().getColor(R.color.sub_text_color));
        dayKlineBtn.setTextColor(getResources().getColor(R.color.sub_text_color));
        weekKlineBtn.setTextColor(getResources().getColor(R.color.sub_text_color));
        monthKlineBtn.setTextColor(getResources().getColor(R.color.sub_text_color));

        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.graphic_on_tab_bg));
        btn.setTextColor(getResources().getColor(R.color.important_text_color));
    }

    private void setTitleText(String name, float price, float change, float volume, float diff,
            String time) {

        // The color of the price and change text comes from diff through StockStatusHelper.
        String color = StockStatusHelper.getColorStringByState(diff);
        String html = "<font color=\"#F4F4F4\">%s</font>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<font color=\"%s\">%s&nbsp;&nbsp;&nbsp;&nbsp;%s</font>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<font color=\"#707070\">成交</font>&nbsp;&nbsp;<font color=\"#F4F4F4\">%s手</font>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<font color=\"#707070\">时间:</font>&nbsp;&nbsp;<font color=\"#F4F4F4\">%s</font>";
        // Volume is divided by 100 before formatting and labelled 手; for example, 1234500 becomes
        // 12345.0 for formatVolume. The change value gets a literal percent sign appended.
        String text = String.format(Locale.getDefault(), html, name, color,
                StockGraphicUtil.formatPrice(price), StockGraphicUtil.formatPrice(change) + "%",
                StockGraphicUtil.formatVolume(volume / 100.f), time);

        mStockAttributes.setText(Html.fromHtml(text));
    }

    private String getMinuteTouchText(String name, float price, String change, float volume,
            float diff, String time) {

        String color = StockStatusHelper.getColorStringByState(diff);
        String html = "<font color=\"#F4F4F4\">%s</font>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<font color=\"%s\">%s&nbsp;&nbsp;%s&nbsp;&nbsp;</font>"
                + "<font color=\"#707070\">量</font>&nbsp;&nbsp;<font color=\"#F4F4F4\">%s手</font>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<font color=\"#707070\">时间:</font>&nbsp;&nbsp;<font color=\"#F4F4F4\">%s</font>";
        // Uses the same layout as the title, but change arrives as ready-made text and volume is
        // labelled 量. The string is returned unparsed, so setCrossLabel does the HTML conversion.
        String text = String.format(Locale.getDefault(), html, name, color,
                StockGraphicUtil.formatPrice(price), change,
                StockGraphicUtil.formatVolume(volume / 100.f), time);

        return text;
    }

    /**
     * Shows the HTML label in place of the title line; each chart's onReleaseTouch restores the
     * title.
     */
    private void setCrossLabel(String label) {

        mStockTouchText.setText(Html.fromHtml(label));
        mStockTouchText.setVisibility(View.VISIBLE);

        mStockAttributes.setVisibility(View.GONE);
    }
}
