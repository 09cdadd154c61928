/*
 * Tests My subscribed Q&A when the stored login is not known to the server. The test waits for the
 * error view to replace the loading view. It then starts a pull to refresh by hand and checks that
 * the spinner is switched off once the failing request ends.
 */
package com.welvarel.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.user.UserBaseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * My subscribed Q&A when the server no longer knows the login: the error view, and a pull to
 * refresh that ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MyQuoteListActivityTest {

    @Test
    public void expiredLoginShowsErrorAndStopsRefreshing() throws Exception {
        TestServer.start();
        // A user with id 1 and token "expired" is persisted locally, so the activity's requests
        // carry a login the server rejects.
        UserBaseModel user = UserBaseModel.getLocalUserInfo();
        user.id = "1";
        user.token = "expired";
        user.persist();
        final MyQuoteListActivity my = Robolectric.buildActivity(MyQuoteListActivity.class).setup().get();
        final View error = my.findViewById(R.id.error_view);
        // The error view becomes visible only after the server's answer, so the test polls.
        TestServer.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, my.findViewById(R.id.loading_content).getVisibility());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) my.findViewById(R.id.quote_list_ptr_frame);
        // The spinner is turned on by hand and onRefresh is called directly, as a pull gesture
        // would.
        pull.setRefreshing(true);
        my.onRefresh();
        // isLoading is read by reflection; once it is false, the failed refresh must have cleared
        // the spinner.
        TestServer.waitUntil(() -> !(Boolean) ReflectionHelpers.getField(my, "isLoading"));
        assertFalse(pull.isRefreshing());
    }
}
