package com.welvarel.android.ui.stock;

import com.welvarel.android.ui.user.Accounts;
import com.welvarel.android.KApplication;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.stock.FocusStockActionResult;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model.user.UserBaseModel;

import java.util.ArrayList;

/**
 * For the watch-list tests: a new user registered through the app's own requests (the app is then
 * logged in) and logged out again, and the server's focus groups read through the app's mylist request.
 */
final class FocusUser {

    static void register() throws Exception {
        Accounts.register(Accounts.newMobile(), "secret1");
    }

    /**
     * Logs out as the app does. The logged-in user record is process-wide (UserBaseModel), so it
     * would otherwise carry over into the next test.
     */
    static void logout() {
        UserManager.getInstance().logout();
    }

    /** The groups the server holds (the answer is also stored locally, as on every mylist load). */
    static ArrayList<LocalFocusGroup> serverGroups() throws Exception {
        final ArrayList<LocalFocusGroup> groups = new ArrayList<LocalFocusGroup>();
        final boolean[] done = {false};
        KApplication.getApplication().queue.add(StockGroupController.getInstance().getFocusGroupRequest(
                new StockGroupController.StockGroupActionListener() {
                    @Override
                    public void onSuccess(int tag, Object result) {
                        groups.addAll(((FocusStockActionResult) result).focusGroups);
                        done[0] = true;
                    }

                    @Override
                    public void onFail(int tag, int error, String msg) {
                        throw new AssertionError(msg);
                    }
                }));
        TestServer.waitUntil(() -> done[0]);
        return groups;
    }

    /** "name:[codes]" of each group, in order; the codes of the stocks its list shows. */
    static String describe(ArrayList<LocalFocusGroup> groups) {
        StringBuilder sb = new StringBuilder();
        for (LocalFocusGroup g : groups) {
            ArrayList<String> codes = new ArrayList<String>();
            for (LocalFocusStock stock : g.stocks) {
                codes.add(stock.code);
            }
            sb.append(sb.length() > 0 ? " " : "").append(g.name).append(':').append(codes);
        }
        return sb.toString();
    }

    private FocusUser() {
    }
}
