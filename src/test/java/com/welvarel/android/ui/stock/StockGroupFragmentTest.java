package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.MainActivity;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.model.stock.LocalFocusGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Watch quotes: the watch-list tab loads the groups from the server and shows each stock's quote.
 */
@RunWith(RobolectricTestRunner.class)
public class StockGroupFragmentTest {

    @Test
    public void anonymousUserSeesServerDefaultGroupWithQuotes() throws Exception {
        TestServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final StockGroupFragment tab = (StockGroupFragment) activity.getSupportFragmentManager().getFragments().get(0);
        TestServer.waitUntil(() -> rows(tab).size() == 3 && !"--".equals(rows(tab).get(2)[2]));

        List<String[]> rows = rows(tab);
        assertEquals("[上证指数, 000001, 3806.88, -0.05%]", java.util.Arrays.toString(rows.get(0)));
        assertEquals("[深证成指, 399001, 10085.00, +0.64%]", java.util.Arrays.toString(rows.get(1)));
        assertEquals("[创业板指, 399006, 2388.59, +2.38%]", java.util.Arrays.toString(rows.get(2)));
        ArrayList<LocalFocusGroup> local = LocalFocusStockManager.getInstance().loadLocalFocusStock();
        assertEquals(1, local.size());
        assertEquals("自选股", local.get(0).name);
        assertEquals("[sh000001, sz399001, sz399006]", local.get(0).stockCodes.toString());
    }

    /** Name, code, price and change of each row of the shown group page. */
    static List<String[]> rows(StockGroupFragment tab) {
        List<String[]> rows = new ArrayList<String[]>();
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            if (page.getView() == null || !page.getUserVisibleHint()) {
                continue;
            }
            ListView list = (ListView) page.getView().findViewById(R.id.stock_list_view);
            for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                rows.add(new String[] {text(row, R.id.stock_main_mark), text(row, R.id.stock_secondary_mark),
                        text(row, R.id.stock_price), text(row, R.id.stock_additional)});
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
