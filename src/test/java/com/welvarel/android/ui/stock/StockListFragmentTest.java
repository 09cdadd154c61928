/*
 * Drives the watch-list tab of MainActivity against the test server and checks what its list
 * shows. shownPage starts the server and the activity, then waits for the visible group page to be
 * quoted. names, column and row read that page by building fresh row views from the list's
 * adapter. One test cycles the price and change headers through their sort states. The other pins
 * and deletes rows through the long-press menu and compares the result with the server's copy and
 * the local copy of the group.
 */
package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.MainActivity;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockRefreshManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The watch-list tab: the groups loaded from the server with each stock's quote, and one group's
 * list: sort by price / change, percent or value, and the long-press menu (置顶 / 删除).
 */
@RunWith(RobolectricTestRunner.class)
public class StockListFragmentTest {

    /**
     * Runs after each test, so no test inherits a user that another test registered; the first
     * test depends on an anonymous user seeing the default group.
     */
    @After
    public void logOut() {
        FocusUser.logout();
    }

    @Test
    public void sortsByPriceAndChangeAndTogglesValue() throws Exception {
        View page = shownPage();
        // An anonymous user sees the server's default group, stored locally, with its quotes.
        assertEquals("[上证指数, 深证成指, 创业板指]", names(page));
        assertEquals("[000001, 399001, 399006]", column(page, R.id.stock_secondary_mark).toString());
        assertEquals("[3806.88, 10085.00, 2388.59]", column(page, R.id.stock_price).toString());
        assertEquals("自选股:[sh000001, sz399001, sz399006]",
                FocusUser.describe(LocalFocusStockManager.getInstance().loadLocalFocusStock()));
        View price = page.findViewById(R.id.title_stock_price);
        View change = page.findViewById(R.id.title_stock_addon);
        // The first click on the price header sorts by price, descending: 10085.00, 3806.88,
        // 2388.59 gives 深证成指, 上证指数, 创业板指, and the header shows the down triangle.
        price.performClick();
        assertEquals("[深证成指, 上证指数, 创业板指]", names(page));
        assertEquals(R.drawable.down_triangle, shadowOf(((ImageView) page.findViewById(R.id.stock_price_sort_img)).getDrawable()).getCreatedFromResId());
        // A second click on the same header reverses this to ascending price.
        price.performClick();
        assertEquals("[创业板指, 上证指数, 深证成指]", names(page));
        // Switching to the change header sorts by percent, descending (+2.38%, +0.64%, -0.05%),
        // and resets the price header's arrow to the neutral triangle.
        change.performClick();
        assertEquals("[创业板指, 深证成指, 上证指数]", names(page));
        assertEquals(R.drawable.common_triangle, shadowOf(((ImageView) page.findViewById(R.id.stock_price_sort_img)).getDrawable()).getCreatedFromResId());
        // The second change click sorts ascending and the third turns sorting off. Both give the
        // server's order here only because ascending percent (-0.05%, +0.64%, +2.38%) happens to
        // match it.
        change.performClick();
        assertEquals("[上证指数, 深证成指, 创业板指]", names(page));
        change.performClick();
        assertEquals("[上证指数, 深证成指, 创业板指]", names(page));
        assertEquals("[-0.05%, +0.64%, +2.38%]", column(page, R.id.stock_additional).toString());

        // Tapping a row's change cell switches the column from percent to amount and renames the
        // header. The rows stay in server order because sorting is off.
        row(page, 0).findViewById(R.id.stock_additional).performClick();
        assertEquals("涨跌额", ((TextView) change).getText().toString());
        assertEquals("[-2.07, +64.41, +55.52]", column(page, R.id.stock_additional).toString());
    }

    @Test
    public void longPressPinsAndDeletesStock() throws Exception {
        FocusUser.register();
        final View page = shownPage();
        ListView list = (ListView) page.findViewById(R.id.stock_list_view);
        // Long-presses position 2, which is 创业板指. Dialog item 0 pins it to the top, and the wait
        // covers the server round trip.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestServer.waitUntil(() -> names(page).equals("[创业板指, 上证指数, 深证成指]"));
        assertEquals("自选股:[sz399006, sh000001, sz399001]", FocusUser.describe(FocusUser.serverGroups()));

        // Position 1 is now 上证指数. Item 1 deletes it, which also needs the confirm dialog's
        // positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil(() -> names(page).equals("[创业板指, 深证成指]"));
        String server = FocusUser.describe(FocusUser.serverGroups());
        assertEquals("自选股:[sz399006, sz399001]", server);
        assertEquals(server, FocusUser.describe(LocalFocusStockManager.getInstance().loadLocalFocusStock()));

        // Sorting on and off restores the order as pinned, without the deleted row.
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.title_stock_price).performClick();
        }
        assertEquals("[创业板指, 深证成指]", names(page));
    }

    /** Starts the app on the watch-list tab; the first group's page once its three rows are quoted. */
    private static View shownPage() throws Exception {
        TestServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's first fragment is taken as the watch-list tab; its child fragments are
        // the group pages.
        final StockGroupFragment tab = (StockGroupFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Waits for a visible page with three rows and for group 自选股 to have a refresh time, so
        // quotes have arrived. shown is called twice, and the null test guards the second call.
        TestServer.waitUntil(() -> shown(tab) != null && column(shown(tab), R.id.stock_main_mark).size() == 3
                && StockRefreshManager.getRefreshTimeByName("自选股") > 0);
        return shown(tab);
    }

    /**
     * Returns the view of the first child page that has a view and is user-visible, or null while
     * there is none yet.
     */
    private static View shown(StockGroupFragment tab) {
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        return null;
    }

    private static View row(View page, int i) {
        ListView list = (ListView) page.findViewById(R.id.stock_list_view);
        // Builds a new row view with no convertView, so each call reads the adapter's current data
        // rather than a row on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> column(View page, int id) {
        ListView list = (ListView) page.findViewById(R.id.stock_list_view);
        List<String> texts = new ArrayList<String>();
        // Footer rows are subtracted from the count so only stock rows are read; this assumes the
        // footers follow the data rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) row(page, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String names(View page) {
        return column(page, R.id.stock_main_mark).toString();
    }
}
