/*
 * Manages focus groups end to end. New groups are added and renamed through StockGroupAddActivity,
 * and groups are reordered and deleted through StockGroupEditActivity. After the final delete, the
 * local store and the server hold the same groups in the same order. complete() types a name,
 * clears toasts, taps complete and waits for the expected toast, so each step ends before the next
 * begins. The newly registered account starts with one group holding three stocks.
 */
package com.welvarel.android.ui.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Focus groups: add and rename (StockGroupAddActivity), reorder and delete (StockGroupEditActivity);
 * the server's list and the local one agree afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class StockGroupEditActivityTest {

    @After
    public void logOut() {
        FocusUser.logout();
    }

    @Test
    public void addsRenamesReordersAndDeletesGroups() throws Exception {
        FocusUser.register();
        // The server's groups are stored locally first, so the editors see the account's starting
        // group.
        FocusUser.serverGroups();
        StockGroupAddActivity add = Robolectric.buildActivity(StockGroupAddActivity.class).setup().get();
        // An empty name sends nothing and puts an error on the input.
        complete(add, "", null);
        assertEquals("输入内容不能为空", ((EditText) add.findViewById(R.id.group_name_input)).getError().toString());
        complete(add, "港股", "添加分组成功！");
        // The hint counts the typed characters against six: "港股" has two, so it reads "2/6".
        assertEquals("2/6", ((TextView) add.findViewById(R.id.group_name_hint)).getText().toString());
        assertTrue(add.isFinishing());
        add = Robolectric.buildActivity(StockGroupAddActivity.class).setup().get();
        // A duplicate name keeps the screen open.
        complete(add, "港股", "分组已存在");
        assertFalse(add.isFinishing());
        complete(add, "美股", "添加分组成功！");

        // The controller is kept so the editor can be taken through its lifecycle after the
        // rename.
        ActivityController<StockGroupEditActivity> controller = Robolectric.buildActivity(StockGroupEditActivity.class).setup();
        StockGroupEditActivity edit = controller.get();
        ListView list = (ListView) edit.findViewById(R.id.group_sort_list);
        // The list holds three groups: the starting group, "港股" and "美股".
        assertEquals(3, list.getAdapter().getCount());
        // Renaming row 1 opens the add screen with the current name prefilled from the intent.
        list.getAdapter().getView(1, null, list).findViewById(R.id.rename_handle).performClick();
        Intent rename = shadowOf(edit).getNextStartedActivity();
        StockGroupAddActivity renameScreen = Robolectric.buildActivity(StockGroupAddActivity.class, rename).setup().get();
        assertEquals("港股", ((EditText) renameScreen.findViewById(R.id.group_name_input)).getText().toString());
        complete(renameScreen, "港股通", "重命名分组成功！");
        // Cycling the lifecycle makes the editor show the new name in row 1.
        controller.pause().stop().restart().start().resume();
        assertEquals("港股通", list.getAdapter().getItem(1));

        // Moving row 2 to the top turns [自选股, 港股通, 美股] into [美股, 自选股, 港股通].
        edit.drop(2, 0);
        // A null name means nothing is typed before tapping complete.
        complete(edit, null, "修改成功");
        assertTrue(edit.isFinishing());
        assertEquals("美股:[] 自选股:[sh000001, sz399001, sz399006] 港股通:[]",
                FocusUser.describe(LocalFocusStockManager.getInstance().loadLocalFocusStock()));

        edit = Robolectric.buildActivity(StockGroupEditActivity.class).setup().get();
        list = (ListView) edit.findViewById(R.id.group_sort_list);
        // A new editor removes row 2, "港股通", after the confirmation dialog.
        list.getAdapter().getView(2, null, list).findViewById(R.id.click_remove_btn).performClick();
        // Clearing toasts before confirming makes the wait match this delete's toast.
        ShadowToast.reset();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getCount());
        String local = FocusUser.describe(LocalFocusStockManager.getInstance().loadLocalFocusStock());
        assertEquals("美股:[] 自选股:[sh000001, sz399001, sz399006]", local);
        assertEquals(local, FocusUser.describe(FocusUser.serverGroups()));
    }

    /** Types name (unless null), taps complete and waits for the toast (unless null). */
    private static void complete(Activity screen, String name, final String toast) throws Exception {
        // A null name leaves the screen's input untouched, which lets the group editor share this
        // helper.
        if (name != null) {
            ((EditText) screen.findViewById(R.id.group_name_input)).setText(name);
        }
        ShadowToast.reset();
        screen.findViewById(R.id.complete_btn).performClick();
        // A null toast means the step is expected to send nothing, so there is nothing to wait
        // for.
        if (toast != null) {
            TestServer.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
