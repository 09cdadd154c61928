/*
 * Handles news requests: builds paged JSON queries for the focus news and telegraph feeds, sends
 * them through the shared NetClient with per-feed tags, cache keys and tokens, and parses
 * non-empty replies into result models. It also builds a transport model for a query URL keyed by
 * its MD5, hands symbol news requests to KRequestSymbolsNewsList, and declares the listener
 * interface those requests take. One eagerly created instance is reached through getInstance.
 */
package com.welvarel.android.cotroller.news;

import android.text.TextUtils;

import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api.news.KRequestSymbolsNewsList;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.model.news.NewsCLSListResult;
import com.welvarel.android.model.news.NewsFocusListResult;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.text.StringUtil;

import java.util.List;
import java.util.Locale;

/**
 * Description:咨询相关操作处理
 */
public class StockNewsController {

	private static StockNewsController instance;

	static {
		instance = new StockNewsController();
	}

	public static StockNewsController getInstance() {
		return instance;
	}

	private StockNewsController() {}

	/**
	 * This is an int, unlike the String tokens the NetClient feeds use.
	 */
	public static final int TOKEN_STOCK_SYMBOL_NEWS = 0x1103;

	/**
	 * 缓存key财联社电报
	 */
	public static final String CLS_NEWS_CACHE_KEY = "news_cls_cache_key";

	/**
	 * 缓存key自选资讯
	 */
	public static final String FOCUS_NEWS_CACHE_KEY = "news_focus_cache_key";

	/**
	 * 请求Token 财联社电报
	 */
	public static final String TOKEN_STOCK_CLS_NEWS = "0x001102";

	/**
	 * 请求Token 自选资讯
	 */
	public static final String TOKEN_STOCK_FOCUS_NEWS = "0x001101";

	/**
	 * 请求标签 财联社电报
	 */
	public static final String CLS_NEWS_REQUEST_TAG = "CLS_NEWS_REQUEST_TAG";

	/**
	 * 请求标签 自选资讯
	 */
	public static final String FOCUS_NEWS_REQUEST_TAG = "FOCUS_NEWS_REQUEST_TAG";





	/**
	 * 获取个股资讯
	 */
	public KRequestSymbolsNewsList getSymbolsNewsList(List<String> symbolsList, int position, boolean mImmediately, StockNewsListener mListener){
		return KRequestSymbolsNewsList.getInstance(symbolsList, position, mImmediately, mListener);
	}

	/**
	 * 生成资讯获取的请求对象
	 */
	public BaseModelTransport buildMoreNewsRequestModel(String requestTag, String requestSql, BaseModelTransport.TransportCacheHitListener mListener) {
		// requestSql is appended to the kql query path exactly as given, with no encoding done
		// here.
		String mInitRequestUrl = NetworkCommon.mergeUrl("kql?q=" + requestSql);
		BaseModelTransport modelData = new BaseModelTransport();
		modelData.mRequestTag = requestTag;
		modelData.mRequestUrl = mInitRequestUrl;
		// The cache key is the lowercase MD5 of the full URL, so identical queries share one cache
		// entry.
		modelData.mRequestKey = StringUtil.toMd5(modelData.mRequestUrl).toLowerCase();
		modelData.mListener = mListener;
		return modelData;
	}

	/**
	 * 获取自选资讯
	 */
	public NewsFocusListResult getFocusNewsList(boolean isLoadMore,int offset,long mtime, NetClient.NetResponseListener listener){
		// Paging works as in the telegraph feed: 20 items from offset, with offset forced to 0 on
		// a fresh load. This query is wrapped under resultData.
		String uri = "{\"resultData\":[\"news.mylist\",{\"limit\":20, \"offset\":%d, \"mtime\": %d}]}";
		NewsFocusListResult modelData = null;
		if(isLoadMore){
			uri = String.format(Locale.getDefault(), uri, offset,mtime);
		}else{
			uri = String.format(Locale.getDefault(), uri, 0,mtime);
		}
		// Prefixing the tag with the current time gives each call its own tag, unlike the fixed
		// tag that getCLSNews sends.
		String temp = NetClient.getInstance().sendRequest(System.currentTimeMillis()+FOCUS_NEWS_REQUEST_TAG, FOCUS_NEWS_CACHE_KEY,true,TOKEN_STOCK_FOCUS_NEWS, uri, null, listener);
		if (!TextUtils.isEmpty(temp)) {
			modelData = NewsFocusListResult.parseJsonToResult(temp);
		}
		return modelData;
	}

	/**
	 * 获取财联社电报
	 */
	public NewsCLSListResult getCLSNews(boolean isLoadMore, int offset, long mtime, NetClient.NetResponseListener listener){
		String uri = "{\"resultData\":[\"cailianshe.telegraph\",{\"limit\":20, \"offset\":%d, \"mtime\": %d}]}";
		NewsCLSListResult modelData = null;
		if(isLoadMore){
			uri = String.format(Locale.getDefault(), uri, offset,mtime);
		}else{
			uri = String.format(Locale.getDefault(), uri, 0,mtime);
		}
		String temp = NetClient.getInstance().sendRequest(CLS_NEWS_REQUEST_TAG, CLS_NEWS_CACHE_KEY,true,TOKEN_STOCK_CLS_NEWS, uri, null, listener);
		// A null or empty reply yields null.
		if (!TextUtils.isEmpty(temp)) {
			modelData = NewsCLSListResult.parseJsonToResult(temp);
		}
		return modelData;
	}


	/**
	 * onSuccess hands back the request type, the load-more flag and the data as a plain Object, so
	 * callers cast it by requestType. onFail reports the request type with an error code and
	 * message.
	 */
	public interface StockNewsListener{

		void onSuccess(int requestType,boolean isLoadMore, Object data);

		void onFail(int requestType,int code,String msg);
	}
}
