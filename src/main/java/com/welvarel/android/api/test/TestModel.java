/*
 * Test model whose parseJson keeps the raw response body unparsed in content and logs every call
 * at error level.
 */
package com.welvarel.android.api.test;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.Map;

public class TestModel extends BaseModel {
    public String content;

    @Override
    public void parseJson(String jsonObject, Map<String, String> responseHeaders) {
        Loger.e("TestModel", "TestModel.parseJson() execute!!!");
        content = jsonObject;
    }
}
