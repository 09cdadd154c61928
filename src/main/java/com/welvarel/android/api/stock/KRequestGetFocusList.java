/*
 * Creates the authenticated request that fetches the stock lists. The constructor, not
 * getInstance, turns the given path into a KQL string, so getInstance passes only the bare path
 * name.
 */
package com.welvarel.android.api.stock;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.KQLGenerator;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;

/**
 * 请求自选列表Request
 */
public class KRequestGetFocusList<S> extends KBaseRequest {

    private static final String PATH = "mylist";


    /**
     * Example: path "mylist" becomes kql?q={"resultData":["mylist",{}]}, since null params become
     * an empty object. Passing an already built KQL string here would nest it a second time.
     */
    public KRequestGetFocusList(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, KQLGenerator.generateSingleKQL(path, null), needAuth, response);
    }

    public static KRequestGetFocusList getInstance(StockGroupController.StockGroupActionListener listener) {
        return new KRequestGetFocusList<FocusStockActionResult>(FocusStockActionResult.class, PATH, true, KResponseGetFocusList.getInstance(listener));
    }

}
