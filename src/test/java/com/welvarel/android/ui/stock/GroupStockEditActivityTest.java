/*
 * Drives one focus group's stock editor against the test server, for a newly registered user who
 * also gets a second, empty group. A reorder is saved and checked on the server. A move and a
 * delete are then checked against both the local store and the server. Each phase opens a new
 * editor through the app's static entry. Rows are built from the list's adapter and clicked
 * directly.
 */
package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stocks of a group: reorder (pin to top, drag) and save, move to another group, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupStockEditActivityTest {

    /**
     * JUnit runs this after every test, including a failing one.
     */
    @After
    public void logOut() {
        FocusUser.logout();
    }

    @Test
    public void reordersMovesAndDeletesStocks() throws Exception {
        FocusUser.register();
        // Loading the server's groups stores them locally, so the wait below can count the
        // account's first group plus the one added next.
        FocusUser.serverGroups();
        // No listener is passed, so the only sign that the add finished is the local group count
        // reaching two.
        KApplication.getApplication().queue.add(StockGroupController.getInstance().addFocusStockGroup("银行", null));
        TestServer.waitUntil(() -> LocalFocusStockManager.getInstance().loadLocalFocusStock().size() == 2);

        // open() always edits group 0, the first local group.
        GroupStockEditActivity edit = open();
        assertEquals("自选股", ((TextView) edit.findViewById(R.id.edit_stock_title)).getText().toString());
        ListView list = (ListView) edit.findViewById(R.id.stock_sort_list);
        // Starting from [sh000001, sz399001, sz399006], pinning row 2 gives [sz399006, sh000001,
        // sz399001]. drop(2, 1) then gives [sz399006, sz399001, sh000001], which the server must
        // report after the save.
        row(list, 2).findViewById(R.id.top_handle).performClick();
        edit.drop(2, 1);
        assertEquals("创业板指 399006", text(row(list, 0)));
        // Clearing old toasts makes the wait below match only the toast from this save.
        ShadowToast.reset();
        edit.findViewById(R.id.complete_btn).performClick();
        TestServer.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(edit.isFinishing());
        assertEquals("自选股:[sz399006, sz399001, sh000001] 银行:[]", FocusUser.describe(FocusUser.serverGroups()));

        edit = open();
        list = (ListView) edit.findViewById(R.id.stock_sort_list);
        // Tapping a row's content area selects it, and the move button then shows the selected
        // count in parentheses.
        row(list, 0).findViewById(R.id.group_edit_content).performClick();
        assertEquals("移动(1)", ((TextView) edit.findViewById(R.id.stock_edit_move)).getText().toString());
        edit.findViewById(R.id.stock_edit_move).performClick();
        // The move button starts the group picker for a result. The picker is built from that same
        // intent, its item 1 (the second group) is clicked, and its result is handed back to the
        // editor by hand.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        StockGroupSelectActivity select = Robolectric.buildActivity(StockGroupSelectActivity.class, pick).setup().get();
        ((ListView) select.findViewById(R.id.stock_group_list)).performItemClick(null, 1, 1);
        shadowOf(edit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        final ListView shown = list;
        // The moved stock leaves this group's list, so the count drops from three to two;
        // afterwards the move label loses its count.
        TestServer.waitUntil(() -> shown.getAdapter().getCount() == 2);
        assertEquals("移动", ((TextView) edit.findViewById(R.id.stock_edit_move)).getText().toString());

        // Row 0 is now sz399001, which is checked and then deleted after the dialog's positive
        // button.
        row(list, 0).findViewById(R.id.group_edit_checkbox).performClick();
        edit.findViewById(R.id.stock_edit_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil(() -> shown.getAdapter().getCount() == 1);
        String local = FocusUser.describe(LocalFocusStockManager.getInstance().loadLocalFocusStock());
        // sz399006 now sits in the second group, sz399001 is gone and sh000001 stays; the server
        // must report the same.
        assertEquals("自选股:[sh000001] 银行:[sz399006]", local);
        assertEquals(local, FocusUser.describe(FocusUser.serverGroups()));
    }

    /** Opens the editor of the first local group the way the watch-list tab's menu does. */
    private static GroupStockEditActivity open() {
        // A plain Activity acts as the caller, so the intent the launcher starts can be read off
        // its shadow and used to build the editor.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GroupStockEditActivity.openGroupStockEditActivity(from, LocalFocusStockManager.getInstance().loadLocalFocusStock().get(0));
        return Robolectric.buildActivity(GroupStockEditActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static View row(ListView list, int i) {
        // Passing no view to reuse makes the adapter build a fresh row for index i on each call.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.group_edit_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.group_edit_code)).getText();
    }
}
