/*
 * Builds a test request that fetches a fixed external page, parses it as TestModel and hands the
 * result to the logging callbacks from TestResponse.
 */
package com.welvarel.android.api.test;

import com.welvarel.android.api.KBaseRequest;

public class TestRequest<S> extends KBaseRequest {
    public TestRequest(String url, TestResponse instance) {
        super(TestModel.class, url, instance);
    }

    public static TestRequest getInstance() {
        return new TestRequest("https://www.baidu.com", TestResponse.getInstance());
    }
}
