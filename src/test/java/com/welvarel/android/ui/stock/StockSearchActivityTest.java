/*
 * Drives StockSearchActivity against the test server. search types a query and waits for the first
 * result row, and row and text read rows as "name code". One test searches by pinyin initials, by
 * code and by name, opens the result in StockDetailActivity, and checks that the history survives
 * a new activity instance. The other test first tries to add a result while logged out, which
 * opens login. It then registers, picks a group in StockGroupSelectActivity and hands back the
 * picker's result, and checks that the stock lands in the group both locally and on the server.
 */
package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.user.UserLoginActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Search stocks (by pinyin initials, code, name), open a result, keep the search history; add a
 * found stock to a focus group (login first).
 */
@RunWith(RobolectricTestRunner.class)
public class StockSearchActivityTest {

    /**
     * Keeps a user registered in one test from reaching the other.
     */
    @After
    public void logOut() {
        FocusUser.logout();
    }

    @Test
    public void searchesOpensResultAndKeepsHistory() throws Exception {
        TestServer.start();
        ActivityController<StockSearchActivity> controller = Robolectric.buildActivity(StockSearchActivity.class).setup();
        StockSearchActivity activity = controller.get();
        assertEquals("浦发银行 600000", search(activity, "PFYH"));
        assertEquals("招商银行 600036", search(activity, "600036"));
        assertEquals("贵州茅台 600519", search(activity, "茅台"));

        ListView list = (ListView) activity.findViewById(R.id.stock_search_result);
        // Clicks the top result, which comes from the last search (贵州茅台).
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives an ArrayList of stocks. The first one carries the code with
        // its market prefix and the template.
        LocalFocusStock stock = ((ArrayList<LocalFocusStock>) detail.getSerializableExtra(StockDetailActivity.INTENT_PARAM_STOCKS)).get(0);
        assertEquals("sh600519 贵州茅台 STK_CN_A", stock.code + " " + stock.name + " " + stock.template);

        ((EditText) activity.findViewById(R.id.stock_search_edit)).setText("");
        // Clearing the query shows the history, whose first row is the stock just opened.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_history_label).getVisibility());
        assertEquals("贵州茅台 600519", row(activity, 0));
        // Destroying this activity and building a new one checks that the history outlives the
        // instance.
        controller.pause().stop().destroy();
        assertEquals("贵州茅台 600519", row(Robolectric.buildActivity(StockSearchActivity.class).setup().get(), 0));
    }

    @Test
    public void addsFoundStockToGroupAfterLogin() throws Exception {
        TestServer.start();
        StockSearchActivity activity = Robolectric.buildActivity(StockSearchActivity.class).setup().get();
        search(activity, "PFYH");
        ListView list = (ListView) activity.findViewById(R.id.stock_search_result);
        // Tapping add while logged out starts UserLoginActivity instead of a group picker.
        list.getAdapter().getView(0, null, list).findViewById(R.id.stock_search_add_btn).performClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        FocusUser.register();
        FocusUser.serverGroups();
        list.getAdapter().getView(0, null, list).findViewById(R.id.stock_search_add_btn).performClick();
        // When logged in, the add button starts the group picker for a result, and the picker is
        // built from that same intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        StockGroupSelectActivity select = Robolectric.buildActivity(StockGroupSelectActivity.class, pick).setup().get();
        ListView groups = (ListView) select.findViewById(R.id.stock_group_list);
        View group = groups.getAdapter().getView(0, null, groups);
        assertEquals("自选股 3只股票", text(group, R.id.group_name) + " " + text(group, R.id.group_size));
        groups.performItemClick(group, 0, 0);
        assertTrue(select.isFinishing());
        // The picker's result code and intent are passed to the search activity by hand, as
        // onActivityResult would receive them.
        shadowOf(activity).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        // Waits for the success toast, then checks the row's text, the local group membership and
        // the server group, where sh600000 now comes first.
        TestServer.waitUntil(() -> "添加自选成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已在 '自选股'  中", text(list.getAdapter().getView(0, null, list), R.id.stock_search_desc));
        assertEquals("[自选股]", LocalFocusStockManager.getInstance().getStockContainsGroupNames("sh600000").toString());
        assertEquals("自选股:[sh600000, sh000001, sz399001, sz399006]", FocusUser.describe(FocusUser.serverGroups()));
    }

    /** Types q and waits for the answer; returns the first row's "name code". */
    private static String search(final StockSearchActivity activity, final String q) throws Exception {
        ((EditText) activity.findViewById(R.id.stock_search_edit)).setText(q);
        final ListView list = (ListView) activity.findViewById(R.id.stock_search_result);
        // Capital letters are stripped before matching. For "PFYH" the wait needs only a non-empty
        // list, while "600036" and "茅台" must appear in the first row, so a row left from the
        // previous query is not read.
        TestServer.waitUntil(() -> list.getAdapter().getCount() > 0 && row(activity, 0).contains(q.replaceAll("[A-Z]", "")));
        return row(activity, 0);
    }

    private static String row(StockSearchActivity activity, int i) {
        ListView list = (ListView) activity.findViewById(R.id.stock_search_result);
        // Uses a fresh row view with a null convertView each time.
        View row = list.getAdapter().getView(i, null, list);
        return text(row, R.id.stock_search_name) + " " + text(row, R.id.stock_search_code);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
