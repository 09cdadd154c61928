/*
 * Supplies logging-only callbacks for TestRequest: both success and failure are written to the
 * error log and nothing else is done with the result.
 */
package com.welvarel.android.api.test;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.utils.Loger;

public class TestResponse<S> extends KBaseResponse {
    public TestResponse(Response.Listener successListener, Response.ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    public static TestResponse getInstance() {
        return new TestResponse(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Logs only whether the delivered object is a TestModel, not its content.
                Loger.e("TestResponse", "TestResponse result: " + (response instanceof TestModel));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage() can be null for a VolleyError, and string concatenation then logs
                // the text null.
                Loger.e("TestResponse", "TestResponse volleyError: " + error.getMessage());
            }
        });
    }
}
