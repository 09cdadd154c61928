/*
 * Checks how StockGraphicUtil turns bars and minute points into chart models and display texts.
 * The K-line range takes in non-zero moving averages but only the requested number of bars. Minute
 * averages and the day's extremes come from the points. The five-day model lays each day out on a
 * 242-minute slot. Prices and volumes are formatted with fixed decimals and unit suffixes.
 */
package com.welvarel.android.cotroller.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.model.graphic.StockDetailMinuteResult;
import com.welvarel.android.model.graphic.kline.KLineData;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.model.graphic.minute.MinuteData;
import com.welvarel.android.model.graphic.minute.MinuteEntity;
import com.welvarel.android.model2.stock.StockDetail5DayResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The charts' scales and labels: K-line range with moving averages, minute averages, five-day
 * layout, price and volume texts.
 */
public class StockGraphicUtilTest {

    @Test
    public void kLineRangeCoversBarsAndMovingAverages() {
        // Bars are (open, high, low, close, ma10, ma20), and a zero moving average is not counted.
        // The third bar's 20–40 range would set the extremes if it were read.
        ArrayList<KLineEntity> bars = new ArrayList<KLineEntity>(Arrays.asList(
                bar(10, 11, 9, 10.5f, 0, 12), bar(10.2f, 10.8f, 9.5f, 10, 8.5f, 0), bar(30, 40, 20, 30, 0, 0)));
        // Only the first two bars are kept. The maximum 12 is bar one's ma20, above its high of
        // 11. The minimum 8.5 is bar two's ma10, below its low of 9.5. The zero averages are
        // skipped, and the top volume 110.2 is bar two's 100 + 10.2.
        KLineData data = StockGraphicUtil.generateKLineData(bars, 2, 9.8f);
        assertEquals(2, data.entities.size());
        assertEquals(12, data.maxValue, 0);
        assertEquals(8.5f, data.minValue, 0);
        assertEquals(110.2f, data.maxVolume, 0);
        // Bar one closes above its open (10.5 over 10) and is marked sell; bar two closes below it
        // (10 under 10.2) and is not.
        assertTrue(data.entities.get(0).sell);
        assertFalse(data.entities.get(1).sell);

        // One flat bar with a count of five gives equal high and low, and the maximum comes out
        // 0.01 above the minimum of 10.
        KLineData flat = StockGraphicUtil.generateKLineData(new ArrayList<KLineEntity>(Arrays.asList(bar(10, 10, 10, 10, 0, 0))), 5, 10);
        assertEquals(10.01f, flat.maxValue, 0.0001);
        assertEquals(10, flat.minValue, 0);
    }

    @Test
    public void minuteAveragesAndFiveDayLayout() {
        StockDetailMinuteResult day = new StockDetailMinuteResult();
        day.points = Arrays.asList(minute(10, 100), minute(12, 100), minute(11, 200));
        day.preclose = 10.5f;
        day.template = "STK_CN_A";
        // The A-share template gives a 242-minute day, and lastPrice is the preclose 10.5, not the
        // last point's 11.
        MinuteData minutes = StockGraphicUtil.generateMinuteData(day, 0);
        assertEquals(242, minutes.totalMinutes, 0);
        assertEquals(10.5f, minutes.lastPrice, 0);
        // The second average stays 10.0 although that point's price is 12, so a point's own price
        // is not in its mean. The third average, 11.0, equals (10×100 + 12×100) / 200.
        assertEquals("10.0 10.0 11.0", minutes.entities.get(0).average + " " + minutes.entities.get(1).average
                + " " + minutes.entities.get(2).average);
        // High and low are the extreme prices 12 and 10, and maxVolume is the largest single
        // volume, 200.
        assertEquals("12.0 10.0 200.0", minutes.high + " " + minutes.low + " " + minutes.maxVolume);

        StockDetail5DayResult five = new StockDetail5DayResult();
        five.mDay1Entities.addAll(Arrays.asList(minute(8, 50), minute(9, 50)));
        five.mDay5Entities.addAll(Arrays.asList(minute(12, 10), minute(13, 10)));
        five.mDate1 = "12-09";
        five.mDate5 = "12-13";
        // Days two to four are empty, so day five's points follow day one's at entities 2 and 3.
        // The span is 5 × 242 = 1210 minutes. With no preclose set, the last price is day one's
        // first price, 8.
        MinuteData data = StockGraphicUtil.generate5DayData(five, 0);
        assertEquals(1210, data.totalMinutes, 0);
        assertEquals(8, data.lastPrice, 0);
        // Entity 2's average is day five's own first price, 12, so the running mean starts over
        // each day.
        assertEquals(12, data.entities.get(2).average, 0);
        // Day five's label sits at 4 × 242 = 968, and high and low run across all days: 13 and 8.
        assertEquals("12-13@968", data.dates.get(4).date + "@" + (int) data.dates.get(4).position);
        assertEquals("13.0 8.0", data.high + " " + data.low);
    }

    @Test
    public void pricesAndVolumesAsShown() {
        // Prices always get two decimals, padded or rounded.
        assertEquals("3.50", StockGraphicUtil.formatPrice(3.5f));
        assertEquals("3.14", StockGraphicUtil.formatPrice(3.14159f));
        // Below ten thousand a volume gets one decimal. Above that it is divided and given two
        // decimals: 25000 / 10^4 = 2.50万, 1.06e11 / 10^8 = 1060.00亿, 3e12 / 10^12 = 3.00万亿.
        assertEquals("1234.6", StockGraphicUtil.formatVolume(1234.56f));
        assertEquals("2.50万", StockGraphicUtil.formatVolume(25000));
        assertEquals("1060.00亿", StockGraphicUtil.formatVolume(1.06e11f));
        assertEquals("3.00万亿", StockGraphicUtil.formatVolume(3e12f));
    }

    /**
     * Volume is 100 + open, so each bar's volume is distinct and the top volume shows which bars
     * were read.
     */
    private static KLineEntity bar(float open, float high, float low, float close, float ma10, float ma20) {
        KLineEntity e = new KLineEntity();
        e.open = open;
        e.high = high;
        e.low = low;
        e.close = close;
        e.ma10 = ma10;
        e.ma20 = ma20;
        e.volume = 100 + open;
        e.date = "20241104";
        return e;
    }

    /**
     * Only price and volume are set; the averages are left for the code under test to fill.
     */
    private static MinuteEntity minute(float price, float volume) {
        MinuteEntity e = new MinuteEntity();
        e.price = price;
        e.volume = volume;
        return e;
    }
}
