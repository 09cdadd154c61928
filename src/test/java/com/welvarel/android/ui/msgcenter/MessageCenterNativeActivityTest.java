package com.welvarel.android.ui.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * One publisher's message page: its messages, and loading more after the last one shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterNativeActivityTest {

    @Test
    public void listsOnePublishersMessagesAndLoadsMoreAfterTheLast() throws Exception {
        TestServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageCenterNativeActivity.class)
                .putExtra("MESSAGE_CENTER_TARGET", "短线精灵");
        final MessageCenterNativeActivity activity = Robolectric.buildActivity(MessageCenterNativeActivity.class, intent).setup().get();
        assertEquals("短线精灵", ((TextView) activity.findViewById(R.id.message_center_title)).getText().toString());
        final ListView list = (ListView) activity.findViewById(R.id.msg_native_list_view);
        TestServer.waitUntil(() -> list.getCount() == 5);
        for (int i = 1; i < 5; i++) {
            assertEquals("短线精灵", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message_target)).getText().toString());
        }

        list.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getLastVisiblePosition());
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "isLoading"));
        TestServer.waitUntil(() -> !(Boolean) ReflectionHelpers.getField(activity, "isLoading"));
        // Nothing is older than the last message, so the list is neither cleared nor repeated.
        assertEquals(5, list.getCount());
    }
}
