/*
 * Builds the stock search request: the typed name or code is trimmed, put under the "q" parameter
 * and passed with the Volley listeners to the request factory. A null name throws on trim().
 */
package com.welvarel.android.cotroller.stock;

import com.android.volley.Response;
import com.welvarel.android.api.stock.KRequestStockSearch;
import com.welvarel.android.model.stock.StockSearchModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 股票搜索控制器
 */
public class StockSearchController {

	private static StockSearchController instance = new StockSearchController();
	
	private StockSearchController() {
		
	}
	
	public static StockSearchController getInstance() {
		return instance;
	}
	
	/**
	 * 股票搜索待参数请求
	 * @param name 参数是股票名字, 或者是股票代码, 搜索后返回匹配的列表
	 */
	public KRequestStockSearch<StockSearchModel> getSearchStockRequest( String name,
			Response.Listener listener, Response.ErrorListener errorListener){
		Map<String, String> param = new HashMap<String, String>();
		param.put("q", name.trim());
		return KRequestStockSearch.getInstance(param, listener, errorListener);
	}
	
	
}
