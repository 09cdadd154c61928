/*
 * Tests the full-screen day K-line. The test opens LandscapeActivity for one code and waits until
 * the chart view's private bar list has been filled from the test server. It then checks the bar
 * count, the first bar's date and the chart's last close.
 */
package com.welvarel.android.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.graphic.kline.KLineEntity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The full-screen day K-line (KTransportCacheRequest path): bars and last close from one answer.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeActivityTest {

    @Test
    public void showsDayKLineOfCode() throws Exception {
        TestServer.start();
        LandscapeActivity.openGraphicDetail(RuntimeEnvironment.getApplication(), "sh600036");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LandscapeActivity activity = Robolectric.buildActivity(LandscapeActivity.class, intent).setup().get();
        final Object chart = activity.findViewById(R.id.stock_kline_graphic);
        // The bars arrive asynchronously, so the test polls the private field, read by reflection,
        // until it is no longer null.
        TestServer.waitUntil(() -> ReflectionHelpers.getField(chart, "mViewData") != null);
        List<KLineEntity> bars = ReflectionHelpers.getField(chart, "mViewData");
        assertEquals(30, bars.size());
        // The date is compared as the plain yyyyMMdd string held on the entity.
        assertEquals("20241104", bars.get(0).date);
        // A delta of 0 requires the chart's last close to equal exactly the close of bar 29, the
        // last of the 30 bars.
        assertEquals(bars.get(29).close, ReflectionHelpers.<Float>getField(chart, "mLastClose"), 0);
    }
}
