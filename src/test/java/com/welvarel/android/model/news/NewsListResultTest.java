/*
 * Runs queries on the test server and feeds the answers to four news parsers. It checks item
 * counts, fields, the mtime they keep, and what they return on bad or empty input. Two parsers
 * take the data part as a string; the other two take the whole body as a JSONObject.
 */
package com.welvarel.android.model.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.TestServer;
import com.welvarel.android.model2.news.IndexNewsResult;
import com.welvarel.android.model2.news.MoreNewsResult;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The news parsers on the server's answers: NewsCLSListResult and NewsFocusListResult read the
 * reply's data (as NetClient hands it on), MoreNewsResult and IndexNewsResult the whole body;
 * publish times stay in seconds except in MoreNewsResult, which turns them into milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListResultTest {

    @Test
    public void parsesServerAnswers() throws Exception {
        // The limit of 2 gives two items, and the parser's mTime is the resultData mtime.
        JSONObject cls = kql("{\"resultData\":[\"cailianshe.telegraph\",{\"limit\":2, \"offset\":0, \"mtime\": 0}]}");
        NewsCLSListResult flash = NewsCLSListResult.parseJsonToResult(cls.getJSONObject("data").toString());
        assertEquals(2, flash.newsList.size());
        NewsCLSModel c = flash.newsList.get(0);
        assertEquals("c2008 2024-12-13 15:02:10 1", c.id + " " + c.ptime + " " + c.recommended);
        assertEquals(cls.getJSONObject("data").getJSONObject("resultData").getLong("mtime"), flash.mTime);
        // Text that is not JSON gives null, while an empty object gives a result with an empty
        // list.
        assertNull(NewsCLSListResult.parseJsonToResult("<html>"));
        assertEquals(0, NewsCLSListResult.parseJsonToResult("{}").newsList.size());

        JSONObject mine = kql("{\"resultData\":[\"news.mylist\",{\"limit\":20, \"offset\":0, \"mtime\": 0}]}");
        NewsFocusListResult focus = NewsFocusListResult.parseJsonToResult(mine.getJSONObject("data").toString());
        assertEquals(3, focus.newsList.size());
        NewsFocusModel f = focus.newsList.get(0);
        assertEquals("n1003", f.hashid);
        // The publish time is in epoch seconds, compared against China time.
        assertEquals(seconds("2024-12-13T15:20"), f.ptime);
        assertEquals(3, f.quotes.size());
        // Each quote is an array: index 1 holds the name, 5 the state, and 4 a number in text
        // form.
        assertEquals("上证指数 L", f.quotes.get(0)[1] + " " + f.quotes.get(0)[5]);
        Double.parseDouble(f.quotes.get(0)[4]);
        assertEquals(mine.getJSONObject("data").getLong("mtime"), focus.mTime);
        assertEquals(0, NewsFocusListResult.parseJsonToResult("{\"resultData\":{}}").newsList.size());

        // MoreNewsResult takes the whole body and turns seconds into milliseconds, so its ptime is
        // the China-time seconds × 1000.
        MoreNewsResult ann = MoreNewsResult.parseJsonToResult(kql("{\"news\":[\"news.symbols\",{\"symbols\":[\"sz300750\"], \"type\":\"ANN\"}]}"));
        assertEquals(1, ann.newsList.size());
        assertEquals("n1004 ANN 深交所公告", ann.newsList.get(0).hashid + " " + ann.newsList.get(0).type + " " + ann.newsList.get(0).source);
        assertEquals(seconds("2024-12-12T19:05") * 1000, ann.newsList.get(0).ptime);
        assertTrue(ann.newsList.get(0).url.endsWith("pdf/n1004.pdf"));
        // A refusal keeps the code and message and still gives an empty list, not null.
        MoreNewsResult denied = MoreNewsResult.parseJsonToResult(new JSONObject("{\"code\":-11,\"msg\":\"登录已失效，请重新登录\",\"data\":null}"));
        assertEquals(-11 + " 登录已失效，请重新登录 0", denied.errorCode + " " + denied.errorMsg + " " + denied.newsList.size());

        // IndexNewsResult also takes the whole body but keeps ptime in seconds.
        IndexNewsResult index = IndexNewsResult.parseJsonToResult(kql("{\"news\":[\"news.cnidx\",{\"limit\":20, \"offset\":0}]}"));
        assertEquals(3, index.newsList.size());
        NewsIndexModel i = index.newsList.get(0);
        assertEquals("证券时报 A股三大指数收盘涨跌互现 成交额维持万亿以上", i.src + " " + i.title);
        assertEquals(seconds("2024-12-13T15:20"), i.ptime);
    }

    /**
     * Reads an ISO local date-time without seconds as Shanghai time and returns epoch seconds.
     */
    private static long seconds(String chinaTime) {
        return LocalDateTime.parse(chinaTime).atZone(ZoneId.of("Asia/Shanghai")).toEpochSecond();
    }

    /**
     * Sends the query to the test server and fails the test unless the answer's code is 0.
     */
    private static JSONObject kql(String q) throws Exception {
        JSONObject body = new JSONObject(TestServer.kql(q));
        assertEquals(0, body.getInt("code"));
        return body;
    }
}
