/*
 * Checks FocusStockActionResult's parse of a focus-list answer. Each group's codes are joined with
 * the quote entries and the groups are written to LocalFocusStockManager. Then an add request goes
 * through the app's queue to the test server, and its refusal reaches the listener as a failure
 * while the stored groups stay as they were.
 */
package com.welvarel.android.model.stock;

import static org.junit.Assert.assertEquals;

import com.welvarel.android.KApplication;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The focus-list answers as the app reads them: groups joined with their quotes and stored, and a
 * refused change (code < 0 with msg) reported as a failure that changes nothing locally.
 */
@RunWith(RobolectricTestRunner.class)
public class FocusStockActionResultTest {

    @Test
    public void joinsGroupsWithQuotesAndReportsRefusals() throws Exception {
        // The add request below goes to this server.
        TestServer.start();
        FocusStockActionResult result = new FocusStockActionResult();
        // The second group has no name and gets my_list_1. xx0 has no quote entry and keeps only
        // its code.
        result.parseJson("{\"code\":0,\"msg\":\"\",\"data\":{\"resultData\":{\"mylist\":[{\"name\":\"自选股\",\"list\":[\"sh600000\",\"xx0\"]},"
                + "{\"list\":[]}],\"quotes\":{\"sh600000\":[\"浦发银行\",\"stock\",\"STK_CN_A\",9.89,2.17,0.21,9.89,\"\",\"L\"]}},\"mtime\":1}}", null);
        assertEquals(2, result.focusGroups.size());
        assertEquals("my_list_1", result.focusGroups.get(1).name);
        LocalFocusGroup group = result.focusGroups.get(0);
        LocalFocusStock stock = group.stocks.get(0);
        // A quote array gives the name from index 0, template from 2, price from 3, percent from 4
        // and state from 8.
        assertEquals("浦发银行 STK_CN_A 9.89 2.17 L", stock.name + " " + stock.template + " " + stock.price + " " + stock.percent + " " + stock.state);
        assertEquals("xx0 null", group.stocks.get(1).code + " " + group.stocks.get(1).name);
        // Parsing alone stores the groups, codes in list order.
        assertEquals("[sh600000, xx0]", LocalFocusStockManager.getInstance().loadLocalFocusStock().get(0).stockCodes.toString());

        final String[] failure = {null};
        LocalFocusStock added = new LocalFocusStock();
        added.code = "sh600036";
        // The server refuses with code -11, and the listener's onFail gets tag 17, that code and
        // the message.
        KApplication.getApplication().queue.add(StockGroupController.getInstance().addFocusStock(added, "自选股",
                new StockGroupController.StockGroupActionListener() {
                    @Override
                    public void onSuccess(int tag, Object r) {
                        failure[0] = "success";
                    }

                    @Override
                    public void onFail(int tag, int error, String msg) {
                        failure[0] = tag + " " + error + " " + msg;
                    }
                }));
        TestServer.waitUntil(() -> failure[0] != null);
        assertEquals("17 -11 登录已失效，请重新登录", failure[0]);
        // After the refusal the stored codes are unchanged, sh600036 not among them.
        assertEquals("[sh600000, xx0]", LocalFocusStockManager.getInstance().loadLocalFocusStock().get(0).stockCodes.toString());
    }
}
