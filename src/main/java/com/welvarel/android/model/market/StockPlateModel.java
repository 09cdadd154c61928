/*
 * Stock plate model that extends BaseModel and adds no fields of its own.
 */
package com.welvarel.android.model.market;

import com.welvarel.android.model.BaseModel;

import java.util.Map;

public class StockPlateModel extends BaseModel{
    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {

    }
}
