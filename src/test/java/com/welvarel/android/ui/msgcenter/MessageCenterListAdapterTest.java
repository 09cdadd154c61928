/*
 * Tests MessageCenterListAdapter on a list parsed from literal JSON. A text message holds two
 * anchor links, and only the one with data-cmd open-symbol starts stock detail. A STOCKS message
 * holds four stocks; the test checks that the second and third blocks show and that the third
 * block shows the third stock, formatted.
 */
package com.welvarel.android.ui.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model2.discovery.MessageEntity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Message rows: links in a text message (only data-cmd="open-symbol" opens a stock) and a
 * message with four stocks, whose first three fill the three blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterListAdapterTest {

    @Test
    public void textLinksOpenStocksAndFourStocksFillThreeBlocks() {
        // A plain Activity gives the adapter a context for inflating rows and starting activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each %d pair sets the symbol sh60000N and the name 股N. Every stock has netin -15000,
        // last 11 and change -2, with prequote values 10 and 1.
        String stock = "{\"symbol\":\"sh60000%d\",\"prequote\":{\"last\":10,\"change\":1},\"quotes\":{\"netin\":-15000,\"name\":\"股%d\",\"last\":11,\"change\":-2,\"tpl\":\"STK_CN_A\"}}";
        // The first message is text whose body has an open-symbol anchor with data
        // "sz300750|STK_CN_A|宁德时代" and an open-url anchor. The second is a STOCKS message with
        // stocks 0, 4, 9 and 5 in that order.
        String json = "{\"mc_list\":[{\"id\":\"2\",\"source\":\"公告\",\"publisher\":\"公告提醒\",\"meta\":{\"tpl\":\"text\",\"icon\":\"n.png\",\"ptime\":1734000000,"
                + "\"body\":\"查看<a data-cmd=\\\"open-symbol\\\" data-data=\\\"sz300750|STK_CN_A|宁德时代\\\">宁德时代</a>公告，"
                + "<a data-cmd=\\\"open-url\\\" data-data=\\\"a|b|c\\\">详情</a>\"}},"
                + "{\"id\":\"1\",\"source\":\"s\",\"publisher\":\"p\",\"meta\":{\"tpl\":\"STOCKS\",\"icon\":\"i\",\"ptime\":1734000000,\"body\":["
                + String.format(stock, 0, 0) + "," + String.format(stock, 4, 4) + "," + String.format(stock, 9, 9) + "," + String.format(stock, 5, 5) + "]}}]}";
        MessageCenterListAdapter adapter = new MessageCenterListAdapter(activity, MessageEntity.parseJsonToResult(json), true);

        TextView text = (TextView) adapter.getView(0, null, null).findViewById(R.id.viewstub_discover_text);
        // The anchor tags are dropped and only their inner text stays, each wrapped in a clickable
        // span.
        assertEquals("查看宁德时代公告，详情", text.getText().toString());
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The open-url link starts nothing.
        links[1].onClick(text);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The open-symbol data is split on "|" into code, template and name for the detail intent.
        links[0].onClick(text);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        LocalFocusStock opened = ((ArrayList<LocalFocusStock>) detail.getSerializableExtra("INTENT_PARAM_STOCKS")).get(0);
        assertEquals("sz300750 宁德时代 STK_CN_A", opened.code + " " + opened.name + " " + opened.template);

        View row = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.stock_message_area2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.stock_message_area3).getVisibility());
        // The third block holds stock 9, the third in the list; stock 5, the fourth, is not shown.
        // The code loses its sh prefix, last 11 shows as +11.00, change -2 shows as -2.00%, and
        // netin -15000 divided by 10000 shows as -1.50万.
        assertEquals("股9 600009 +11.00  -2.00% -1.50万", ((TextView) row.findViewById(R.id.stock_name3)).getText() + " "
                + ((TextView) row.findViewById(R.id.stock_code3)).getText() + " " + ((TextView) row.findViewById(R.id.stock_now3)).getText()
                + " " + ((TextView) row.findViewById(R.id.stock_flow3)).getText());
    }
}
