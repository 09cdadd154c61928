/*
 * Formats millisecond times with the same pattern DateUtil is given, then checks its relative
 * wording. The offsets cover the future, seconds, minutes and an hour ago, plus an old absolute
 * date, an empty input, and a fixed epoch printed in the Shanghai zone.
 */
package com.welvarel.android.utils.text;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The news lists' dates: a publish time in milliseconds as text, then as a time relative to now.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void publishTimesRelativeToNow() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", pub(now + 3600000L)); // a server clock ahead of ours
        assertEquals("刚刚", pub(now - 30000L));
        // Half a second past five minutes leaves margin for the milliseconds the seconds-only
        // pattern drops, and for time passing during the call.
        assertEquals("5分钟前", pub(now - 300500L));
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.setTimeInMillis(now - 3600000L);
        // Just after midnight, an hour ago falls on the previous day, so the expected text is
        // chosen by comparing day of month.
        boolean sameDay = hourAgo.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(sameDay ? "1小时前" : String.format("昨天%02d:%02d", hourAgo.get(Calendar.HOUR_OF_DAY),
                hourAgo.get(Calendar.MINUTE)), pub(now - 3600000L));
        assertEquals("2013年1月21日", pub(new SimpleDateFormat(PATTERN).parse("2013-01-21 09:05:00").getTime()));
        // A quote sent without a time is shown with none.
        assertEquals("", DateUtil.getStringFromPubTime("", PATTERN));

        TimeZone zone = TimeZone.getDefault();
        // The fixed epoch is printed in Shanghai time. The previous default zone is restored in
        // finally, so later code in the same JVM sees its usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("2024-12-13 15:20:00", DateUtil.getStringDateTime(1734074400000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String pub(long ms) {
        return DateUtil.getStringFromPubTime(new SimpleDateFormat(PATTERN).format(new Date(ms)), PATTERN);
    }
}
