/*
 * Checks StockRefreshManager's timing. Each list name and the blocks list record their own last
 * refresh time. A check reports due when nothing has been recorded for that name or when the
 * interval chosen by the refresh setting has passed.
 */
package com.welvarel.android.cotroller.stock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.KApplication;
import com.welvarel.android.ui.user.UserSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Refresh timing of the watch list and the blocks list: due only once the chosen interval has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class StockRefreshManagerTest {

    @Test
    public void refreshIsDueOnlyAfterTheChosenInterval() throws Exception {
        // With setting value 1 stored, a list is not due 1 s after its record but is due about 3.1
        // s after it.
        KApplication.sharedPreferences.edit().putInt(UserSettingsActivity.getSPRefreshKey(), 1).commit();
        assertTrue(StockRefreshManager.shouldRefreshByName("自选股"));
        StockRefreshManager.recordRefreshTimeByName("自选股");
        StockRefreshManager.recordBlocksRefreshTime();
        Thread.sleep(1000);
        assertFalse(StockRefreshManager.shouldRefreshByName("自选股"));
        assertFalse(StockRefreshManager.shouldBlocksRefresh());
        // A name with no recorded time is due at once, whatever other names recorded.
        assertTrue(StockRefreshManager.shouldRefreshByName("银行"));
        Thread.sleep(2100);
        assertTrue(StockRefreshManager.shouldRefreshByName("自选股"));
        assertTrue(StockRefreshManager.shouldBlocksRefresh());
    }
}
