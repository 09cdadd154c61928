/*
 * Static helpers that sort a stock into a market from its code and server label, turn state codes
 * into display text, and pick rise or fall colours, icons and price text. Market checks look at
 * the code's prefix and at substrings of the label, and getMarketCode tries them in the order CN,
 * HK, US. Colour and icon choices read one user preference: 0, the default when unset, shows rises
 * in red and falls in green, and any other value swaps them. Prices share one two-decimal format.
 */
package com.welvarel.android.cotroller.stock;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.ui.user.UserSettingsActivity;
import com.welvarel.android.utils.SystemUtil;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 股票价格变动状态辅助类
 */
public class StockStatusHelper {

	/**
	 * 市场类型未知
	 */
	public static final int MARKET_UNKNOWN = 0;
	/**
	 * 表示是A股的市场
	 */
	public static final int MARKET_CN    	=  1;
	/**
	 * 港股的市场
	 */
	public static final int MARKET_HK    	= 2;
	/**
	 * 美股的市场
	 */
	public static final int MARKET_US    	= 3;
	
	/**
	 * 价格变动状态：下跌
	 */
	public static final int PRICE_STATE_DOWN = 1; 
	/**
	 * 价格变动状态：持平
	 */
	public static final int PRICE_STATE_DRAW = 2;
	/**
	 * 价格变动状态：增长
	 */
	public static final int PRICE_STATE_UP   = 0;
	/**
	 * Pattern "0.00" always prints two decimals and at least one integer digit, e.g. 3.456f
	 * becomes "3.46" and 0.5f becomes "0.50"; separators follow the default locale.
	 */
	private static DecimalFormat COMMON_FORMAT = new DecimalFormat("0.00");
	
	
	/**
	 * 判断是不是A股的市场
	 * @param code 股票代码
	 * @param transLabel 转换后的服务器股票代码
	 * @return 如果超席A股市场的股票代码, 返回true; 否则false;
	 */
	public static boolean isCNMarket(String code,String transLabel){
		// An empty or null label gives false even when the code starts with "sh" or "sz"; each
		// market check here needs a non-empty label.
		if(TextUtils.isEmpty(transLabel)){
			return false;
		}
		return (code.startsWith("sh") || code.startsWith("sz") || transLabel.contains("zj"));
	}
	
	/**
	 * 判断是不是上证的市场
	 * @param code 股票代码
	 * @param transLabel 转换后的服务器股票代码
	 * @return 如果超席A股市场的股票代码, 返回true; 否则false;
	 */
	public static boolean isSHMarket(String code,String transLabel){
		if(TextUtils.isEmpty(transLabel)){
			return false;
		}
		// A label containing "zj" passes both this and the Shenzhen check.
		return (code.startsWith("sh") || transLabel.contains("zj"));
	}
	
	/**
	 * 判断是不是深证的市场
	 * @param code 股票代码
	 * @param transLabel 转换后的服务器股票代码
	 * @return 如果超席A股市场的股票代码, 返回true; 否则false;
	 */
	public static boolean isSZMarket(String code,String transLabel){
		if(TextUtils.isEmpty(transLabel)){
			return false;
		}
		return (code.startsWith("sz") || transLabel.contains("zj"));
	}
	
	/**
	 * 判断是不是港股的市场
	 * @param code 股票代码
	 * @param transLabel 转换后的服务器股票代码
	 * @return 如果超席港股市场的股票代码, 返回true; 否则false;
	 */
	public static boolean isHKMarket(String code,String transLabel){
		if(TextUtils.isEmpty(transLabel)){
			return false;
		}
		// Only the label matters for Hong Kong; the code is not read.
		return ( transLabel.contains("hk"));
	}
	
	/**
	 * 判断是不是美股市场
	 * @param code 股票代码
	 * @param transLabel 转换后的服务器股票代码
	 * @return 如果超席美股市场的股票代码, 返回true; 否则false;
	 */
	public static boolean isUSMarket(String code,String transLabel){
		if(TextUtils.isEmpty(transLabel)){
			return false;
		}
		// True when any listed two-letter fragment appears anywhere in the label, not only at its
		// start.
		return ( transLabel.contains("ny") || transLabel.contains("nq")|| transLabel.contains("am")
			  || transLabel.contains("ar")|| transLabel.contains("ba")|| transLabel.contains("cf") || transLabel.contains("uf"));
	}
	
	/**
	 * 判断市场类型
	 * @param code 股票代码
	 * @param transLabel 服务器认识的股票代码 
	 * 
	 * @return 返回是市场
	 */
	public static int getMarketCode(String code,String transLabel){
		// Order settles overlaps: a label containing both "zj" and "hk" is reported as MARKET_CN.
		if(isCNMarket(code, transLabel)){
			return  MARKET_CN;
		}
		else if(isHKMarket(code, transLabel)){
			return  MARKET_HK;
		}
		else if(isUSMarket(code, transLabel)){
			return MARKET_US;
		}
		
		return MARKET_UNKNOWN;
		
	}
	
	/**
	 * 根据正确代码返回股票状态
	 * @param stockState
	 * @return
	 */
	public static String getStockStateString(String stockState){
		// Any state starting with "S" counts as suspended; D, U and C must match exactly, and
		// null, empty or other values give "--".
		if(!TextUtils.isEmpty(stockState)){
			if(stockState.startsWith("S"))
				return "停牌";
			if(stockState.equals("D"))
				return "退市";
			if(stockState.equals("U"))//U表示新股未上市
				return 	 "未上市";//新股未上市
			if(stockState.equals("C"))
				return "取消上市";
		}
		return "--";
	}
	
	
	/**
	 * 根据状态码返回文字说明
	 * @param info
	 * @return
	 */
	public static String getStockStatus(String info){
		String code = info;
		
		// The asset is read and parsed on every call; a missing key or a parse failure returns "".
		String status = new String(SystemUtil.readAssetsFile("stock/status/stock_status_code.json"));
        String result = "";
		try{
			
			JSONObject json = new JSONObject(status);
			
			result = json.optString(code,"");
		}catch (JSONException e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据涨跌幅返回颜色
	 * @param priceDiff 价格差
	 * @param context 上下文
	 * @return
	 */
	public static int getColorIntValueByState(Context context,final float priceDiff){
		
		// Positive maps to UP, negative to DOWN, and zero or NaN to DRAW. Calling with an int
		// expression picks the state overload instead, so an int 1 means DOWN, not a rise.
		return priceDiff>0?getColorIntValueByState(context,PRICE_STATE_UP):
			priceDiff<0?getColorIntValueByState(context,PRICE_STATE_DOWN):getColorIntValueByState(context,PRICE_STATE_DRAW);
	}
	
	/**
	 * 根据价格变动状态获颜色值
	 * @param priceState 价格变动
	 * @param context  上下文
	 * @return
	 */
	public static int getColorIntValueByState(Context context,int priceState){
		int colorValue;
		
		int priceUpColor   = context.getResources().getColor(R.color.text_red_color);
		int priceDownColor = context.getResources().getColor(R.color.text_green_color);
		int priceDrawColor = context.getResources().getColor(R.color.text_gray_color);
				
		// The style preference is read on each call; 0, the default when unset, means red for up.
		boolean isDefaultStyle = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0)==0;
		
		if(isDefaultStyle){
			//chinese-red-up;
			
			if(priceState==PRICE_STATE_UP){
				colorValue =  priceUpColor;
			}
			else if(priceState==PRICE_STATE_DOWN){
				colorValue = priceDownColor;
			}
			else{
				colorValue = priceDrawColor;
			}
		}
		else{
			//american-red-down;
			
			if(priceState==PRICE_STATE_UP){
				// In the other style the up and down colours swap; the flat colour stays gray in
				// both.
				colorValue = priceDownColor;
			}
			else if(priceState==PRICE_STATE_DOWN){
				colorValue = priceUpColor;
			}
			else{
				colorValue = priceDrawColor;
			}
		}
		
		return colorValue;
	}
	
	/**
	 * 根据涨跌幅获得颜色值
	 * @param priceDiff 价格差
	 * @return
	 */
	public static String getColorStringByState(final float priceDiff){
		return priceDiff>0?getColorStringByState(PRICE_STATE_UP):
			priceDiff<0?getColorStringByState(PRICE_STATE_DOWN):getColorStringByState(PRICE_STATE_DRAW);
		
	}
	
	/**
	 * 根据价格变动状态获颜色值
	 * @param priceState 价格变动
	 * @return
	 */
	public static String getColorStringByState(int priceState){
		 
		String colorString;
		
		// Hex strings for places that need colour text rather than resource ids; the same
		// preference swaps up and down.
		String priceUpColor   = "#b2312a";
		String priceDownColor = "#097f2a";
		String priceDrawColor = "#65656c";
		
		boolean isDefaultStyle = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0)==0;
		
		if(isDefaultStyle){
			//chinese-red-up;
			if(priceState==PRICE_STATE_UP){
				colorString =  priceUpColor;
			}
			else if(priceState==PRICE_STATE_DOWN){
				colorString = priceDownColor;
			}
			else{
				colorString = priceDrawColor;
			}
		}
		else{
			//american-red-down;
			if(priceState==PRICE_STATE_UP){
				colorString = priceDownColor;
			}
			else if(priceState==PRICE_STATE_DOWN){
				colorString = priceUpColor;
			}
			else{
				colorString = priceDrawColor;
			}
		}
		
		return colorString;
	}
	
	
	/**
	 * 设置图标
	 * @param code
	 * @param transLable
	 * @param flagImageView
	 */
	public static void setMarketState(String code,String transLable,ImageView flagImageView){
		if(isSHMarket(code, transLable)){
			flagImageView.setImageResource(R.drawable.market_icon_cn);
		}
		else if(isSZMarket(code, transLable)){
			flagImageView.setImageResource(R.drawable.market_icon_cn);
		}
		else if(isHKMarket(code, transLable)){
		}
		else if(isUSMarket(code, transLable)){
		}
		
		flagImageView.setVisibility(View.GONE);
	}
 
	
	public static String formatStockPrice(final float price){
		String value;
		value = String.valueOf(price);
		
		try {
			// If formatting throws, the String.valueOf text set above is kept.
			value = COMMON_FORMAT.format(price);
		} catch (Exception ex) {
			 
		}
		
		return value;
	}
	
	public static String formatStockPrice2(final float price){
		String value;
		value = String.valueOf(price);
		
		try {
			value = COMMON_FORMAT.format(price);
		} catch (Exception ex) {
			 
		}
		
		// Zero also gets a sign: 0f gives "+0.00", 1.5f gives "+1.50", and -2.3f stays "-2.30".
		if(price>=0){
			value="+"+value;
		}
		
		return value;
	}
	
	/** 根据涨跌情况返回资源图片 */
	public static int getIconByDiff(float value){
        // -1 is returned when value is 0 or NaN, since neither branch assigns an icon then.
        int resultIcon = -1;
        int up = R.drawable.red_triangle ;
        int down =   R.drawable.green_triangle;
         
		boolean isDefaultStyle = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0)==0;
		if(isDefaultStyle){
			if(value>0){ resultIcon = up;}
	        else if(value<0){resultIcon = down;}
		}else{
			if(value>0){ resultIcon = down;}
	        else if(value<0){resultIcon = up;}
		}
        return resultIcon;
    } 
}
