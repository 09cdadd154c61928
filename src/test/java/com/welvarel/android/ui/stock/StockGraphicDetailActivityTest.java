/*
 * Exercises the landscape chart screen against the test server. The state of the views is read by
 * reflection from private fields (minuteData, mViewData, mLoading, mHandler and others) and
 * compared with the server's answer to the same kql queries. open() starts the screen through its
 * static entry at a page position: these tests use 0 for the minute chart and 2 for the K-line
 * chart. bars() waits until the K-line view has finished loading and holds data, so every
 * comparison sees a complete load. The tests cover the intraday and five-day charts with the order
 * book, refreshing on resume and stopping the worker thread on close, day, week and month K-lines,
 * loading older bars, and the three price adjustments.
 */
package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.StringBuilderPrinter;
import android.view.View;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.graphic.kline.LandscapeKLineGraphic;
import com.welvarel.android.model.graphic.StockDetailMinuteResult;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.model.graphic.minute.MinuteData;
import com.welvarel.android.model.graphic.minute.TenQuoteData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The landscape chart screen: intraday and five-day minute charts, day/week/month K-lines with
 * moving averages, price adjustment and older bars.
 */
@RunWith(RobolectricTestRunner.class)
public class StockGraphicDetailActivityTest {

    @Test
    public void minuteAndFiveDayCharts() throws Exception {
        TestServer.start();
        final StockGraphicDetailActivity activity = open("sh600000", "浦发银行", 0).get();
        final View chart = activity.findViewById(R.id.simple_minute_view);
        TestServer.waitUntil(() -> minute(chart) != null);
        MinuteData day = minute(chart);
        // The fields come back in order: 0 last, 1 change, 2 preclose.
        JSONArray q = StockDetailActivityTest.quote("sh600000", "last,change,preclose");
        assertEquals(242, day.entities.size());
        // A day has 242 points, and the last one is stamped 1500.
        assertEquals(1500, day.entities.get(241).date);
        // The intraday baseline is the previous close.
        assertEquals((float) q.getDouble(2), day.lastPrice, 0.001);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < day.dates.size(); i++) {
            labels.add(day.dates.get(i).date + "@" + (int) day.dates.get(i).position);
        }
        // Each axis label is its text and its x position; the midday break shares one label at
        // position 121.
        assertEquals("[09:30@0, 10:30@61, 11:30/13:00@121, 14:00@182, 15:00@242]", labels.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ten_quote_view).getVisibility());
        // The order book: sell prices from the fifth down, buy prices and volumes from the first up.
        TenQuoteData book = ReflectionHelpers.getField(activity.findViewById(R.id.ten_quote_view), "mViewData");
        // The query pairs mline.d1 with a quote for all fields; %1$s puts the symbol in both
        // places.
        String minuteQuery = "{\"mline\":[\"mline.d1\",{\"symbol\":\"%1$s\"}],\"quote\":[\"quote\",{\"symbols\":[\"%1$s\"],\"fields\":\"\"}]}";
        JSONObject levels = new JSONObject(TestServer.kql(String.format(minuteQuery, "sh600000")))
                .getJSONObject("data").getJSONObject("quote").getJSONObject("data").getJSONObject("sh600000");
        // The sell list starts at the fifth level (s5p), and the buy lists end with the first
        // level (b1p and b1v at index 4).
        assertEquals((float) levels.getDouble("s5p"), book.sellPrices.get(0), 0);
        assertEquals((float) levels.getDouble("b1p"), book.buyPrices.get(4), 0);
        assertEquals((float) levels.getDouble("b1v"), book.buyVolumes.get(4), 0);
        // A symbol the server has no data for parses to null.
        assertNull(StockDetailMinuteResult.parseJson(TestServer.kql(String.format(minuteQuery, "sh699999")), "sh699999"));
        // The header is passed as the failure message so a mismatch shows the whole text.
        assertTrue(header(activity), header(activity).startsWith(String.format(Locale.ROOT,
                "浦发银行    %.2f    %.2f%%    成交", q.getDouble(0), q.getDouble(1))));

        activity.findViewById(R.id.stock_5day_graphic_btn).performClick();
        TestServer.waitUntil(() -> minute(chart).isFiveDay);
        MinuteData five = minute(chart);
        // The chart holds five sessions of 242 points (1210), and its baseline is the price of the
        // very first point.
        assertEquals(5 * 242, five.entities.size());
        assertEquals(five.entities.get(0).price, five.lastPrice, 0);
        // Four earlier sessions from mline.d4, then today's from mline.d1.
        JSONObject sessions = new JSONObject(TestServer.kql("{\"mline\":[\"mline.d1\",{\"symbol\":\"sh600000\"}],"
                + "\"4line\":[\"mline.d4\",{\"symbol\":\"sh600000\"}]}")).getJSONObject("data");
        // Day labels sit at 0, 242, 484, 726 and 968; the first four dates are mline.d4's rows in
        // order, and the fifth is today's from mline.d1.
        for (int i = 0; i < 5; i++) {
            assertEquals(i * 242, (int) five.dates.get(i).position);
            assertEquals(i < 4 ? sessions.getJSONObject("4line").getJSONArray("data").getJSONObject(i).getString("date")
                    : sessions.getJSONObject("mline").getJSONObject("data").getString("date"), five.dates.get(i).date);
        }
        assertTrue(header(activity).startsWith(String.format(Locale.ROOT, "浦发银行    %.2f    %.2f%%",
                q.getDouble(0), q.getDouble(1))));
    }

    @Test
    public void refreshesOnResumeAndStopsOnClose() throws Exception {
        TestServer.start();
        ActivityController<StockGraphicDetailActivity> controller = open("sh600000", "浦发银行", 0);
        final View chart = controller.get().findViewById(R.id.simple_minute_view);
        TestServer.waitUntil(() -> minute(chart) != null);
        final MinuteData first = minute(chart);
        // Paused under another screen and resumed: the chart refreshes at once, and one refresh stays due.
        controller.pause().resume();
        // A refresh replaces the MinuteData object, so the wait compares by identity.
        TestServer.waitUntil(() -> minute(chart) != first);
        StringBuilder queue = new StringBuilder();
        // The handler looper's queue is dumped as text, and occurrences of RefreshMinuteThread are
        // counted. The -1 limit keeps trailing empty pieces, so the count is the number of pieces
        // minus one even when the name ends the text. Exactly one means resuming did not stack a
        // second refresh.
        ReflectionHelpers.<Handler>getField(controller.get(), "mHandler").getLooper().dump(new StringBuilderPrinter(queue), "");
        assertEquals(1, queue.toString().split("RefreshMinuteThread", -1).length - 1);

        // The thread is read before destroy, then joined for up to five seconds and must have
        // ended.
        HandlerThread thread = ReflectionHelpers.getField(controller.get(), "mHandlerThread");
        controller.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void dayWeekAndMonthKLines() throws Exception {
        TestServer.start();
        final StockGraphicDetailActivity activity = open("sh600519", "贵州茅台", 2).get();
        final LandscapeKLineGraphic chart = (LandscapeKLineGraphic) activity.findViewById(R.id.stock_kline_graphic);
        List<KLineEntity> days = bars(chart);
        JSONArray q = StockDetailActivityTest.quote("sh600519", "last,change");
        // The day chart starts with 30 bars, and the newest bar closes at the current last price.
        assertEquals(30, days.size());
        assertEquals((float) q.getDouble(0), days.get(29).close, 0.001);
        // The default adjustment is qfq.
        assertShows(days, "sh600519", "day", "qfq");
        assertTrue(header(activity).startsWith(String.format(Locale.ROOT, "贵州茅台    %.2f    %.2f%%",
                q.getDouble(0), q.getDouble(1))));

        // Each period button reloads the chart, and assertShows compares it with the matching
        // kline.week or kline.month query.
        activity.findViewById(R.id.stock_week_graphic_btn).performClick();
        assertShows(bars(chart), "sh600519", "week", "qfq");
        activity.findViewById(R.id.stock_month_graphic_btn).performClick();
        assertShows(bars(chart), "sh600519", "month", "qfq");
    }

    @Test
    public void priceAdjustmentAndOlderBars() throws Exception {
        TestServer.start();
        final StockGraphicDetailActivity activity = open("sz300750", "宁德时代", 2).get();
        final LandscapeKLineGraphic chart = (LandscapeKLineGraphic) activity.findViewById(R.id.stock_kline_graphic);
        // The first 30 bars are copied so they stay comparable after the view loads more.
        List<KLineEntity> qfq = new ArrayList<KLineEntity>(bars(chart));
        String header = header(activity);

        // Calls the refresh listener the chart keeps for loading older bars, passing 20, as the
        // chart itself would.
        ReflectionHelpers.<LandscapeKLineGraphic.OnRefreshListener>getField(chart, "mRefreshListener").onRefreshLoad(20);
        // Afterwards the view holds 40 bars. The first ten and the newest bar must match the
        // earlier load, and the header must not change.
        TestServer.waitUntil(() -> bars(chart).size() == 40);
        for (int i = 0; i < 10; i++) {
            assertEquals(qfq.get(i).date, bars(chart).get(i).date);
            assertEquals(qfq.get(i).close, bars(chart).get(i).close, 0);
        }
        assertEquals(qfq.get(29).close, bars(chart).get(39).close, 0);
        assertEquals(header, header(activity));

        // Dialog item 1 gives hfq and item 2 gives bfq; the button then shows the label for item
        // 2.
        assertShows(adjust(activity, chart, 1), "sz300750", "day", "hfq");
        assertShows(adjust(activity, chart, 2), "sz300750", "day", "bfq");
        assertEquals("不复权", ((TextView) activity.findViewById(R.id.kline_fq_type_btn)).getText().toString());
    }

    private static List<KLineEntity> adjust(StockGraphicDetailActivity activity, LandscapeKLineGraphic chart, int type)
            throws Exception {
        final List<KLineEntity> before = bars(chart);
        activity.findViewById(R.id.kline_fq_type_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请选择复权类型", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(type);
        // A new adjustment replaces the bar list, so the wait needs a different list object and
        // loading finished.
        TestServer.waitUntil(() -> bars(chart) != before && !ReflectionHelpers.<Boolean>getField(chart, "mLoading"));
        return bars(chart);
    }

    /** The chart's bars are the rows of the server's answer to the screen's own query, field by field. */
    private static void assertShows(List<KLineEntity> bars, String code, String period, String type) throws Exception {
        // The query matches the screen's own: kline.<period> with the adjustment type, mtime 0,
        // offset 0 and limit 200, plus a quote of nine fields.
        JSONArray rows = new JSONObject(TestServer.kql(String.format("{\"kline\":[\"kline.%s\",{\"quote\":\"1\",\"type\":\"%s\","
                + "\"symbol\":\"%s\",\"mtime\":0,\"offset\":0,\"limit\":200}],"
                + "\"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"preclose,last,time,vol,diff,change,high,open,low\"}]}",
                period, type, code, code))).getJSONObject("data").getJSONObject("kline").getJSONObject("data").getJSONArray("list");
        assertEquals(rows.length(), bars.size());
        for (int i = 0; i < bars.size(); i++) {
            KLineEntity bar = bars.get(i);
            JSONArray row = rows.getJSONArray(i);
            // Column 0 is the date. Columns 1 to 9 map in order to last, open, high, close, low,
            // volume, amount, percent and ma5.
            assertEquals(row.getString(0), bar.date);
            float[] shown = {bar.last, bar.open, bar.high, bar.close, bar.low, bar.volume, bar.amount, bar.percent, bar.ma5};
            // A missing last falls back to open, a missing percent is -1, other missing numbers 0.
            float[] ifNull = {bar.open, 0, 0, 0, 0, 0, 0, -1, 0};
            for (int k = 0; k < shown.length; k++) {
                // For example, a null column 1 expects last to equal the bar's open, and a null
                // column 8 expects a percent of -1. The message names the date and the field
                // index.
                assertEquals(bar.date + " " + k, row.isNull(k + 1) ? ifNull[k] : (float) row.getDouble(k + 1), shown[k], 0);
            }
        }
    }

    private static ActivityController<StockGraphicDetailActivity> open(String code, String name, int position) {
        StockGraphicDetailActivity.openGraphicDetail(RuntimeEnvironment.getApplication(), code, name, position);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(StockGraphicDetailActivity.class, intent).setup();
    }

    /** The K-line view's bars once it has finished loading. */
    private static List<KLineEntity> bars(final LandscapeKLineGraphic chart) throws Exception {
        // The view is done once it is not loading and holds data.
        TestServer.waitUntil(() -> !ReflectionHelpers.<Boolean>getField(chart, "mLoading")
                && ReflectionHelpers.getField(chart, "mViewData") != null);
        return ReflectionHelpers.getField(chart, "mViewData");
    }

    private static MinuteData minute(View chart) {
        return ReflectionHelpers.getField(chart, "minuteData");
    }

    private static String header(StockGraphicDetailActivity activity) {
        // The header uses no-break spaces, and replacing them lets the expected strings use plain
        // spaces.
        return ((TextView) activity.findViewById(R.id.stock_attribute)).getText().toString().replace('\u00a0', ' ');
    }
}
