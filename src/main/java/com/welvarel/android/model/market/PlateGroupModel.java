/*
 * Groups market plates under a string id; it extends BaseModel with a MarketPlateModel list that
 * starts null.
 */
package com.welvarel.android.model.market;

import com.welvarel.android.model.BaseModel;

import java.util.List;
import java.util.Map;

/**
 * 板块分组
 */

public class PlateGroupModel extends BaseModel {

    public String id;

    public List<MarketPlateModel> marketPlates;

    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {

    }
}
