/*
 * Checks LocalFocusStockManager's groups through its add, move and delete commands, reading them
 * back from storage after each step. It also checks which groups hold a stock and whether any
 * group does. The manager is a shared instance, so the test empties its stored list before
 * starting.
 */
package com.welvarel.android.cotroller.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.storage.DiskLocalCache;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local focus list: stocks in named groups, kept on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFocusStockManagerTest {

    @Test
    public void addMoveAndDeleteGroups() {
        LocalFocusStockManager manager = LocalFocusStockManager.getInstance();
        // Stored groups outlive a test, so an empty list is written first.
        manager.persistentData(new ArrayList<LocalFocusGroup>());
        manager.crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_ADD, "A", null);
        manager.crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_ADD, "B", null);
        manager.crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_ADD, "C", null);
        LocalFocusStock stock = new LocalFocusStock();
        stock.code = "sh600000";
        manager.crudFocusStock(LocalFocusStockManager.LFS_COMMAND_ADD, "A", null, stock);
        manager.crudFocusStock(LocalFocusStockManager.LFS_COMMAND_ADD, "B", null, stock);
        // Group names come back in group order, A then B.
        assertEquals(Arrays.asList("A", "B"), manager.getStockContainsGroupNames("sh600000"));

        // A move takes the stock out of A and puts it into C, so its groups become B and C.
        manager.crudFocusStock(LocalFocusStockManager.LFS_COMMAND_MOVE, "A", "C", stock);
        assertEquals(Arrays.asList("B", "C"), manager.getStockContainsGroupNames("sh600000"));

        manager.crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_DELETE, "B", null);
        // With B deleted, the groups left keep their order, A then C; the stock still sits in C,
        // so it is still a focus stock.
        ArrayList<LocalFocusGroup> groups = manager.loadLocalFocusStock();
        assertEquals(2, groups.size());
        assertEquals("A", groups.get(0).name);
        assertEquals("C", groups.get(1).name);
        assertTrue(manager.isFocusStock("sh600000"));

        manager.crudFocusStock(LocalFocusStockManager.LFS_COMMAND_DELETE, "C", null, stock);
        // Removing it from C, its last group, means no group holds it.
        assertFalse(manager.isFocusStock("sh600000"));

        // A second group of one name stays when another group is deleted.
        manager.crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_ADD, "A", null);
        manager.crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_DELETE, "C", null);
        // The two groups left are both named A.
        assertEquals(2, manager.loadLocalFocusStock().size());
        // Adding a stock to one of them keeps both.
        manager.crudFocusStock(LocalFocusStockManager.LFS_COMMAND_ADD, "A", null, stock);
        assertEquals(2, manager.loadLocalFocusStock().size());

        // Clearing the cache of another tag, here the search history, keeps the groups.
        new DiskLocalCache(RuntimeEnvironment.getApplication()).clearByTag("SEARCH_HISTORY_TAG");
        assertEquals(2, manager.loadLocalFocusStock().size());
    }
}
