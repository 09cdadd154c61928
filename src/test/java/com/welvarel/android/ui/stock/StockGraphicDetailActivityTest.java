package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.graphic.kline.LandscapeKLineGraphic;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.model.graphic.minute.MinuteData;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        final StockGraphicDetailActivity activity = open("sh600000", "浦发银行", 0);
        final View chart = activity.findViewById(R.id.simple_minute_view);
        TestServer.waitUntil(() -> minute(chart) != null);
        MinuteData day = minute(chart);
        JSONArray q = StockDetailActivityTest.quote("sh600000", "last,change,preclose");
        assertEquals(242, day.entities.size());
        assertEquals(1500, day.entities.get(241).date);
        assertEquals((float) q.getDouble(2), day.lastPrice, 0.001);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < day.dates.size(); i++) {
            labels.add(day.dates.get(i).date + "@" + (int) day.dates.get(i).position);
        }
        assertEquals("[09:30@0, 10:30@61, 11:30/13:00@121, 14:00@182, 15:00@242]", labels.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ten_quote_view).getVisibility());
        assertTrue(header(activity), header(activity).startsWith(String.format(Locale.ROOT,
                "浦发银行    %.2f    %.2f%%    成交", q.getDouble(0), q.getDouble(1))));

        activity.findViewById(R.id.stock_5day_graphic_btn).performClick();
        TestServer.waitUntil(() -> minute(chart).isFiveDay);
        MinuteData five = minute(chart);
        assertEquals(5 * 242, five.entities.size());
        assertEquals(five.entities.get(0).price, five.lastPrice, 0);
        for (int i = 0; i < 5; i++) {
            assertEquals(i * 242, (int) five.dates.get(i).position);
            assertTrue(five.dates.get(i).date.matches("\\d\\d-\\d\\d"));
            assertTrue(i == 0 || five.dates.get(i).date.compareTo(five.dates.get(i - 1).date) > 0);
        }
        assertTrue(header(activity).startsWith(String.format(Locale.ROOT, "浦发银行    %.2f    %.2f%%",
                q.getDouble(0), q.getDouble(1))));
    }

    @Test
    public void dayWeekAndMonthKLines() throws Exception {
        TestServer.start();
        final StockGraphicDetailActivity activity = open("sh600519", "贵州茅台", 2);
        final LandscapeKLineGraphic chart = (LandscapeKLineGraphic) activity.findViewById(R.id.stock_kline_graphic);
        List<KLineEntity> days = bars(chart);
        JSONArray q = StockDetailActivityTest.quote("sh600519", "last,change");
        assertEquals(30, days.size());
        KLineEntity last = days.get(29);
        assertEquals((float) q.getDouble(0), last.close, 0.001);
        assertEquals(0, days.get(3).ma5, 0);
        assertEquals((last.close + days.get(28).close + days.get(27).close + days.get(26).close + days.get(25).close) / 5,
                last.ma5, 0.006);
        assertTrue(header(activity).startsWith(String.format(Locale.ROOT, "贵州茅台    %.2f    %.2f%%",
                q.getDouble(0), q.getDouble(1))));

        activity.findViewById(R.id.stock_week_graphic_btn).performClick();
        assertAggregated(days, bars(chart), "week");
        activity.findViewById(R.id.stock_month_graphic_btn).performClick();
        assertAggregated(days, bars(chart), "month");
    }

    @Test
    public void priceAdjustmentAndOlderBars() throws Exception {
        TestServer.start();
        final StockGraphicDetailActivity activity = open("sz300750", "宁德时代", 2);
        final LandscapeKLineGraphic chart = (LandscapeKLineGraphic) activity.findViewById(R.id.stock_kline_graphic);
        List<KLineEntity> qfq = new ArrayList<KLineEntity>(bars(chart));
        String header = header(activity);

        ReflectionHelpers.<LandscapeKLineGraphic.OnRefreshListener>getField(chart, "mRefreshListener").onRefreshLoad(20);
        TestServer.waitUntil(() -> bars(chart).size() == 40);
        for (int i = 0; i < 10; i++) {
            assertEquals(qfq.get(i).date, bars(chart).get(i).date);
            assertEquals(qfq.get(i).close, bars(chart).get(i).close, 0);
        }
        assertEquals(qfq.get(29).close, bars(chart).get(39).close, 0);
        assertEquals(header, header(activity));

        List<KLineEntity> hfq = adjust(activity, chart, 1);
        List<KLineEntity> bfq = adjust(activity, chart, 2);
        assertEquals("不复权", ((TextView) activity.findViewById(R.id.kline_fq_type_btn)).getText().toString());
        assertEquals(bfq.get(29).close, qfq.get(29).close, 0);
        assertEquals(bfq.get(0).close / 1.5f, qfq.get(0).close, 0.006);
        assertEquals(bfq.get(0).close, hfq.get(0).close, 0);
        assertEquals(bfq.get(29).close * 1.5f, hfq.get(29).close, 0.006);
    }

    private static List<KLineEntity> adjust(StockGraphicDetailActivity activity, LandscapeKLineGraphic chart, int type)
            throws Exception {
        final List<KLineEntity> before = bars(chart);
        activity.findViewById(R.id.kline_fq_type_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请选择复权类型", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(type);
        TestServer.waitUntil(() -> bars(chart) != before && !ReflectionHelpers.<Boolean>getField(chart, "mLoading"));
        return bars(chart);
    }

    /** Week or month bars: one per period, opening at its first day, closing at its last, its extremes and summed volume. */
    private static void assertAggregated(List<KLineEntity> days, List<KLineEntity> bars, String period) {
        Map<String, List<KLineEntity>> groups = new LinkedHashMap<String, List<KLineEntity>>();
        for (KLineEntity d : days) {
            LocalDate date = LocalDate.parse(d.date, DateTimeFormatter.BASIC_ISO_DATE);
            String key = period.equals("week") ? date.get(IsoFields.WEEK_BASED_YEAR) + "-" + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                    : d.date.substring(0, 6);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<KLineEntity>());
            }
            groups.get(key).add(d);
        }
        assertEquals(groups.size(), bars.size());
        int i = 0;
        for (List<KLineEntity> g : groups.values()) {
            KLineEntity bar = bars.get(i++);
            float high = 0, volume = 0;
            for (KLineEntity d : g) {
                high = Math.max(high, d.high);
                volume += d.volume;
            }
            assertEquals(g.get(g.size() - 1).date, bar.date);
            assertEquals(g.get(0).open, bar.open, 0.006);
            assertEquals(g.get(g.size() - 1).close, bar.close, 0.006);
            assertEquals(high, bar.high, 0.006);
            assertEquals(volume, bar.volume, volume * 1e-6);
        }
    }

    private static StockGraphicDetailActivity open(String code, String name, int position) {
        StockGraphicDetailActivity.openGraphicDetail(RuntimeEnvironment.getApplication(), code, name, position);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(StockGraphicDetailActivity.class, intent).setup().get();
    }

    /** The K-line view's bars once it has finished loading. */
    private static List<KLineEntity> bars(final LandscapeKLineGraphic chart) throws Exception {
        TestServer.waitUntil(() -> !ReflectionHelpers.<Boolean>getField(chart, "mLoading")
                && ReflectionHelpers.getField(chart, "mViewData") != null);
        return ReflectionHelpers.getField(chart, "mViewData");
    }

    private static MinuteData minute(View chart) {
        return ReflectionHelpers.getField(chart, "minuteData");
    }

    private static String header(StockGraphicDetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.stock_attribute)).getText().toString().replace('\u00a0', ' ');
    }
}
