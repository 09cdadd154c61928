/*
 * Builds and sends stock-detail queries to one kql endpoint. Each query is a JSON string added
 * after "kql?q=" and passed through NetworkCommon.mergeUrl to form the full URL. The
 * build*RequestModel methods return transport objects whose cache key is the lowercase MD5 of that
 * URL, so two calls that produce the same URL share a key. The request* methods instead hand the
 * URL straight to the NetClient singleton under one of the tag constants. The remaining getters
 * only forward to the static getInstance factories of the request classes, and the class itself is
 * an eagerly created singleton.
 */
package com.welvarel.android.cotroller.stock;

import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api.stock.KRequestGetDetailMinute;
import com.welvarel.android.api.stock.KRequestGetDetailQuote;
import com.welvarel.android.api.stock.KRequestStockGraphicDetailMinute;
import com.welvarel.android.api.stock.KRequestStockMarketState;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.model2.stock.StockDetail5DayResult;
import com.welvarel.android.model2.stock.StockDetailKLineResult;
import com.welvarel.android.utils.text.StringUtil;

import java.util.Locale;

/**
 * 单股相关请求
 */
public class StockDetailController {

	/**
	 * Fixed tags passed as the first argument to NetClient.doRequest; the market tag is shared by
	 * requestMarketDetailWebData and requestMessageCenterDetailWebData.
	 */
	public static final String STOCK_WEB_DATA_REQUEST_TAG= "STOCK_WEB_DATA_REQUEST_TAG";
	public static final String MARKET_WEB_DATA_REQUEST_TAG= "MARKET_WEB_DATA_REQUEST_TAG";
	public static final String KLINE_GRAPHIC_DATA_REQUEST_TAG= "KLINE_GRAPHIC_DATA_REQUEST_TAG";
	/**
	 * Created when the class is initialised, so getInstance never returns null and needs no
	 * locking.
	 */
	private static StockDetailController instance = new StockDetailController();
	/**
	 * K线类型
	 */
	public enum KLineType {
		DAY,WEEK,MONTH
	}

	private StockDetailController() {
	}
	
	public static StockDetailController getInstance() {
		return instance;
	}
	
	/**
     * 获取个股行情数据
     * @param symbol
     * @param modifydt
     * @param listener
     */
    public KRequestGetDetailQuote getStockDetailQuote(String symbol, long modifydt, KRequestGetDetailQuote.StockDetailQuoteListener listener) {
        // Only forwards to the request class's factory; no URL or cache key is built here.
        return KRequestGetDetailQuote.getInstance(symbol,modifydt, listener);
    }
    
    /**
     * 获取分时图数据
     * @param symbol
     * @param modifydt
     * @param listener
     * @return
     */
    public KRequestGetDetailMinute getDetailMinutes(String symbol,long modifydt, KRequestGetDetailMinute.StockDetailMinuteListener listener) {
    	return KRequestGetDetailMinute.getInstance(symbol, modifydt, listener);
    }
    
    /**
     * 获取图文详情分时
     * @param symbol
     * @param listener
     * @return
     */
    public KRequestStockGraphicDetailMinute getGraphicDetailDatas(String symbol, KRequestStockGraphicDetailMinute.StockGraphicMinuteListener listener) {
    	return KRequestStockGraphicDetailMinute.getInstance(symbol, listener);
    }
    
    /**
     * 获取个股市场的状态
     * @param symbol
     * @param listener
     * @return
     */
    public KRequestStockMarketState getMarketState(String symbol, KRequestStockMarketState.StockMarketStateListener listener) {
    	return KRequestStockMarketState.getInstance(symbol, listener);
    }
    // -----------------分时5日---------------------
    /**
	 * 创建分时5日请求结构体
	 * @param symbol  股票的Code
	 * @param cacheListener 本次请求的缓存listener
	 * @return
	 */
	public StockDetail5DayResult buildDetail5DayRequestModel(String symbol,BaseModelTransport.TransportCacheHitListener cacheListener){
		//创建一个请求实体
		StockDetail5DayResult result = new StockDetail5DayResult();
		//创建请求参数
		String requestTag = "";
	    // Both %s slots take the same symbol; for "sh600720" the query becomes
	    // {"mline":["mline.d1",{"symbol":"sh600720"}],"4line":["mline.d4",{"symbol":"sh600720"}]}.
	    String format = "{\"mline\":[\"mline.d1\",{\"symbol\":\"%s\"}],\"4line\":[\"mline.d4\",{\"symbol\":\"%s\"}]}";;
		// Only strings are substituted, so the locale has no effect on the output.
		String requestParam=String.format(Locale.getDefault(), format, symbol,symbol);
		//装饰请求参数，使之变为符合服务器语法的请求Url，比如：kql?q={"mline":["mline.d5",{"symbol":"sh600720"}]}
		String requestUrl = NetworkCommon.mergeUrl("kql?q="+requestParam);
		//把请求数据填充进实体
		result.mRequestTag = requestTag;
		result.mRequestUrl = requestUrl;
		// The key depends on the URL alone, so every call for the same symbol maps to the same
		// cache key.
		result.mRequestKey = StringUtil.toMd5(result.mRequestUrl).toLowerCase();
		result.mListener   = cacheListener;
		return result;
	}
	
	// -----------------日K线---------------------
	/**
	 * 创建个股K线请求
	 * @param symbol
	 * @param lineType 0:日K, 1:周K, 2:月K
	 * @param qfqType 0:qfq, 1:hfq
	 * @param modifyTime
	 * @param pageNum
	 * @param listener
	 * @return
	 */
	public StockDetailKLineResult buildDetailKLineRequestModel(String symbol,int lineType,int qfqType,long modifyTime, int pageNum,BaseModelTransport.TransportCacheHitListener listener){
		//创建一个请求实体
		StockDetailKLineResult result = new StockDetailKLineResult();
		// The tag stays empty for this model.
		String requestTag = "";
		// Any lineType other than 1 or 2, including 0, keeps daily K-lines.
		String lineTypeString="day";
		//`{"dline":["kline.day",{"type":"qfq","symbol":"sh600571","mtime":0,"offset":1, "limit":480}], "quote":["quote",{"symbols":["sh600571"], "fields":"la", "mtime":0}]}`
		if(lineType==0){
			lineTypeString="day";
		}
		else if(lineType==1){
			lineTypeString="week";
		}
		else if(lineType==2){
			lineTypeString="month";
		}
		  
		// Only qfqType 1 selects "hfq"; 0 and any other value keep "qfq".
		String qfqTypeString="qfq";
		if(qfqType ==0){
			qfqTypeString="qfq"; 
		}else if(qfqType ==1){
			qfqTypeString="hfq";
		} 
		String format="";

		// The quote part always asks for the "la" field with mtime 0, while the K-line part
		// carries modifyTime and pageNum with a fixed limit of 480.
		format = "{\"dline\":[\"kline.%s\",{\"type\":\"%s\",\"symbol\":\"%s\",\"mtime\":%d,\"offset\":%d,\"limit\":480}], \"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"la\",\"mtime\":0}]}";
		// Example: ("sh600571", 1, 1, 0, 2) gives
		// {"dline":["kline.week",{"type":"hfq","symbol":"sh600571","mtime":0,"offset":2,"limit":480}],
		// "quote":[...]}. The %d values are written with ASCII digits whatever the device's locale.
		String requestParam=String.format(Locale.US, format, lineTypeString,qfqTypeString,symbol,modifyTime,pageNum,symbol );

		//装饰请求参数，使之变为符合服务器语法的请求Url，比如：kql?q={"mline":["mline.d5",{"symbol":"sh600720"}]}
		String requestUrl = NetworkCommon.mergeUrl("kql?q="+requestParam);
		//把请求数据填充进实体
		result.mRequestTag = requestTag;
		result.mRequestUrl = requestUrl;
		 
		
		// Because modifyTime and pageNum are inside the URL, each page and timestamp gets its own
		// cache key.
		result.mRequestKey = StringUtil.toMd5(result.mRequestUrl).toLowerCase();
		result.mListener   = listener;
		return result;
	}
	
	
	/**
	 * 创建个股业绩数据
	 * @param cacheTag
	 * @param param
	 * @param cachetListener
	 * @return
	 */
	public BaseModelTransport buildDetailRequestModel(String cacheTag,String param,BaseModelTransport.TransportCacheHitListener cachetListener){
		// param must already be the complete JSON query; it is appended unchanged.
		String requestUrl = NetworkCommon.mergeUrl("kql?q="+param);
		BaseModelTransport result = new BaseModelTransport();
		result.mRequestTag = cacheTag;
		result.mRequestUrl = requestUrl;
		result.mRequestKey = StringUtil.toMd5(result.mRequestUrl).toLowerCase();
		result.mListener   = cachetListener;
		return result;
	}
	
	//------------------------------------------------------------------
	/**
	 * 创建个股网页数据请求
	 * @param cacheTag
	 * @param param
	 * @param cachetListener
	 * @return
	 */
	public BaseModelTransport buildDetailWebRequestModel(String cacheTag,String param,BaseModelTransport.TransportCacheHitListener cachetListener){
		// Builds exactly the same model as buildDetailRequestModel: tag from cacheTag, URL from
		// param, key from the URL's MD5.
		String requestUrl = NetworkCommon.mergeUrl("kql?q="+param);
		BaseModelTransport result = new BaseModelTransport();
		result.mRequestTag = cacheTag;
		result.mRequestUrl = requestUrl;
		result.mRequestKey = StringUtil.toMd5(result.mRequestUrl).toLowerCase();
		result.mListener   = cachetListener;
		return result;
	}
	
	/**
	 * 个股数据网络请求
	 * @param param 请求参数
	 * @param requestUrl 请求token
	 * @param netListener 网络请求监听者
	 */
	public void requestStockDetailWebData(String param, String requestUrl, NetClient.NetResponseListener netListener){

		//装饰请求参数，使之变为符合服务器的请求Url，比如：kql?q={"mline":["mline.d5",{"symbol":"sh600720"}]}
		String realRequestUrl = NetworkCommon.mergeUrl("kql?q="+param);
		// Sent under the stock-web tag with an empty second argument; the caller's requestUrl goes
		// in the third position, which the Javadoc calls the request token.
		NetClient.getInstance().doRequest(STOCK_WEB_DATA_REQUEST_TAG, "", requestUrl, true, realRequestUrl, null, netListener);
	}
	/**
	 * 行情详情数据网络请求
	 * @param param 请求参数
	 * @param networkTag 请求token
	 * @param netListener 网络请求监听者
	 */
	public void requestMarketDetailWebData(String param, String networkTag, NetClient.NetResponseListener netListener){
		//装饰请求参数，使之变为符合服务器的请求Url，比如：kql?q={"mline":["mline.d5",{"symbol":"sh600720"}]}
		String realRequestUrl = NetworkCommon.mergeUrl("kql?q="+param);
		// Uses the doRequest form without the separate token argument, with networkTag in the
		// second position.
		NetClient.getInstance().doRequest(MARKET_WEB_DATA_REQUEST_TAG, networkTag,true, realRequestUrl, null, netListener);
	}
	
	/**
	 * 消息中心股票数据网络请求
	 * @param param 请求参数
	 * @param requestTag 缓存key
	 * @param requestUrl 请求token
	 * @param netListener 网络请求监听者
	 */
	public String requestMessageCenterDetailWebData(String param,String requestTag, String requestUrl, NetClient.NetResponseListener netListener){
		//装饰请求参数，使之变为符合服务器的请求Url，比如：kql?q={"mline":["mline.d5",{"symbol":"sh600720"}]}
		String realRequestUrl = NetworkCommon.mergeUrl("kql?q="+param);
		// Returns whatever string NetClient.doRequest returns for this call, and shares the market
		// tag with requestMarketDetailWebData.
		return NetClient.getInstance().doRequest(MARKET_WEB_DATA_REQUEST_TAG, requestTag,requestUrl, true, realRequestUrl, null, netListener);
	}
	
	/**
	 * 获取K线图文详情数据请求
	 * @param lineType  k线图周期
	 * @param token  请求token
	 * @param symbol 
	 * @param pageNum 第一页设置0;之后均设置从第一页开始累加,比如第三页设置 2;
	 * @param modifyTime  modifyTime 表示起始时间戳, refresh 时设置为0;
	 * @param netListener  网络请求监听者
	 */
	public void requestKLineGraphicData(KLineType lineType,String token, String symbol, int pageNum,long modifyTime, NetClient.NetResponseListener netListener){
			
		// Starts from the daily query and is replaced only for WEEK or MONTH, so DAY and a null
		// lineType both ask for daily data; all three use qfq and a limit of 120, and Locale.US
		// keeps the %d values in ASCII digits.
		String param=String.format(Locale.US, "{\"wline\":[\"kline.day\",{\"type\":\"qfq\",\"symbol\":\"%s\",\"mtime\":%d,\"offset\":%d,\"limit\":120}]}", symbol,modifyTime,pageNum);
		// Example: WEEK, "sh600571", pageNum 2, modifyTime 0 gives
		// {"wline":["kline.week",{"type":"qfq","symbol":"sh600571","mtime":0,"offset":2,"limit":120}]}.
		if(lineType ==KLineType.WEEK ){
			param=String.format(Locale.US, "{\"wline\":[\"kline.week\",{\"type\":\"qfq\",\"symbol\":\"%s\",\"mtime\":%d,\"offset\":%d,\"limit\":120}]}", symbol,modifyTime,pageNum);
		}
		else if(lineType ==KLineType.MONTH ){
			
			param=String.format(Locale.US, "{\"wline\":[\"kline.month\",{\"type\":\"qfq\",\"symbol\":\"%s\",\"mtime\":%d,\"offset\":%d,\"limit\":120}]}", symbol,modifyTime,pageNum);
			
		}
		//装饰请求参数，使之变为符合服务器的请求Url，比如：kql?q={"mline":["mline.d5",{"symbol":"sh600720"}]}
		String realRequestUrl = NetworkCommon.mergeUrl("kql?q="+param);
		// Unlike the build methods, no cache key is made here; the request goes straight to
		// NetClient under the K-line tag.
		NetClient.getInstance().doRequest(KLINE_GRAPHIC_DATA_REQUEST_TAG, "", token, true, realRequestUrl, null, netListener);
	}
	//------------------------------------------------------------------
}
