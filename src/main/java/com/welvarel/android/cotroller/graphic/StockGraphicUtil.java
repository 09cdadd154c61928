/*
 * Turns quote lists into the models the chart views draw: candlestick data with price and volume
 * ranges, one-day minute data, and five-day minute data built by merging each day's points, plus
 * number formatting for labels. The generators change the given entity objects in place, setting
 * their sell flag and, for minute points, a running average, then add those same objects to the
 * result. Ranges use zero as an unset marker and are widened when flat.
 */
package com.welvarel.android.cotroller.graphic;

import com.welvarel.android.graphic.kline.SimpleKLineView;
import com.welvarel.android.model.graphic.StockDetailMinuteResult;
import com.welvarel.android.model.graphic.kline.KLineData;
import com.welvarel.android.model.graphic.kline.KLineDate;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.model.graphic.minute.MinuteData;
import com.welvarel.android.model.graphic.minute.MinuteDate;
import com.welvarel.android.model.graphic.minute.MinuteEntity;
import com.welvarel.android.model2.stock.StockDetail5DayResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 产生K线数据相关的工具类
 *
 */
public class StockGraphicUtil {
	/**
	 * 获取K线视图中K线的根数
	 */
	public static int getSimpleKLineCounts(SimpleKLineView view){
		// Allots 84% of the measured width at 16 pixels per candle, truncated: a width of 1080
		// gives 907.2 / 16 = 56.7, so 56 candles. Before the view is measured its width is 0,
		// which gives 0.
		return (int) (0.84f * view.getMeasuredWidth() / 16.0f);
	}

	/**
	 * 根据画布宽度获取K线的根数
	 */
	public static int getCanvasKLineCounts(float canvasWidth){
		// Same rule as getSimpleKLineCounts, for a width that is already known.
		return (int) (0.84f * canvasWidth / 16.0f);
	}

	/**
	 * 获取K线数据
	 */
	public static KLineData generateKLineData(ArrayList<KLineEntity> values, int lineCounts, float last) {
		KLineData resultData = new KLineData();
		resultData.entities = new ArrayList<>();
		resultData.dates = new ArrayList<>();
		// Holds the size of the whole input list, even when lineCounts stops the loop earlier.
		resultData.lineCounts = values.size();
		KLineEntity temp = null;
		// Processes at most lineCounts entries, taken from the front of the list.
		for(int position=0; position<values.size() && position<lineCounts; position++){
			KLineEntity entity = values.get(position);
			// The first candle is marked sell when it opens at or above last. Later candles
			// compare their open to the previous close and copy the previous flag when the two are
			// equal.
			if(temp == null){
				entity.sell = entity.open >= last;
			}else{
				if(entity.open != temp.close){
					entity.sell = entity.open > temp.close;
				}else{
					entity.sell = temp.sell;
				}
			}
			// The first candle's high and low seed the range. Moving averages above zero can then
			// widen it, so their lines stay inside the chart.
			if(position == 0){
				resultData.maxValue = entity.high;
			}else if(entity.high > resultData.maxValue){
				resultData.maxValue = entity.high;
			}
			if(position == 0){
				resultData.minValue = entity.low;
			}else if (entity.low < resultData.minValue) {
				resultData.minValue = entity.low;
			}
			if(entity.ma5 > 0 && entity.ma5 > resultData.maxValue){
				resultData.maxValue = entity.ma5;
			}
			if(entity.ma5 > 0 && entity.ma5 < resultData.minValue){
				resultData.minValue = entity.ma5;
			}
			if(entity.ma10 > 0 && entity.ma10 > resultData.maxValue){
				resultData.maxValue = entity.ma10;
			}
			if(entity.ma10 > 0 && entity.ma10 < resultData.minValue){
				resultData.minValue = entity.ma10;
			}
			if(entity.ma20 > 0 && entity.ma20 > resultData.maxValue){
				resultData.maxValue = entity.ma20;
			}
			if(entity.ma20 > 0 && entity.ma20 < resultData.minValue){
				resultData.minValue = entity.ma20;
			}
			
			//首先初始化最大成交量
			if(resultData.maxVolume == 0 || entity.volume > resultData.maxVolume){
				resultData.maxVolume = entity.volume;
			}
			temp = entity;
			resultData.entities.add(entity);
			KLineDate date = new KLineDate();
			date.date = entity.date;
			date.position = position;
			resultData.dates.add(date);
		}
		// A flat range is widened by 0.1% of the top, so 10 becomes 10.01. A range sitting at 0
		// stays 0.
		if(resultData.maxValue == resultData.minValue){
			resultData.maxValue += resultData.maxValue * 0.001;
		}
		return resultData;
	}
	
	/**
	 * 产生需要显示的分时数据
	 */
	public static MinuteData generateMinuteData(StockDetailMinuteResult data, int marketType){
		MinuteData resultData = new MinuteData();
		resultData.entities = new ArrayList<>();
		resultData.type = marketType;
		resultData.dates = data.dates;
		resultData.template = data.template;
		resultData.tenQuoteData = data.tenQuoteData;
		resultData.isFiveDay = false;
		// Market types 0, 1 and 2 map to 242, 390 and 450 minutes per session. Other values leave
		// totalMinutes untouched.
		if(marketType == 0){
			resultData.totalMinutes = 242;
		}else if(marketType == 1){
			resultData.totalMinutes = 390;
		}else if(marketType == 2){
			resultData.totalMinutes = 450;
		}
		resultData.lastPrice = data.preclose;

		MinuteEntity temp = null;
		float totalValue = 0;
		float totalVolume = 0;
		for(MinuteEntity entity : data.points){
			// The first point is marked sell when its price is at or above the day's open, and
			// later points when the price is above it. A point priced exactly at the open copies
			// the previous flag.
			if(temp == null){
				entity.sell = entity.price >= data.open;
			}else{
				if(entity.price != data.open){
					entity.sell = entity.price > data.open;
				}else{
					entity.sell = temp.sell;
				}
			}
			if(resultData.high == 0 || entity.price > resultData.high){
				resultData.high = entity.price;
			}
			if(resultData.low == 0 || entity.price < resultData.low){
				resultData.low = entity.price;
			}
			if(resultData.maxVolume == 0 || entity.volume > resultData.maxVolume){
				resultData.maxVolume = entity.volume;
			}

			// average is the volume-weighted mean of the points before this one; while that total
			// is still zero, the point's own price is used. For points (10, 100) then (12, 100),
			// the averages are 10 and 1000 / 100 = 10.
			if(totalValue == 0){
				entity.average = entity.price;
			}else{
				entity.average = totalValue / totalVolume;
			}
			totalValue += entity.price * entity.volume;
			totalVolume += entity.volume;
			temp = entity;
			resultData.entities.add(entity);
		}
		// Lifting high by 0.01 when all prices were equal keeps the price range non-zero.
		if(resultData.high == resultData.low){
			resultData.high += 0.01;
		}

		return resultData;
	}
	
	/**
	 * 产生5日走势图
	 */
	public static MinuteData generate5DayData(StockDetail5DayResult data, int marketType){
		MinuteData resultData = new MinuteData();
		resultData.entities = new ArrayList<>();
		resultData.type = marketType;
		resultData.dates = new ArrayList<>();
		resultData.isFiveDay = true;
		int totalMinutes = 0;
		if(marketType == 0){
			totalMinutes = 242;
		}else if(marketType == 1){
			totalMinutes = 390;
		}else if(marketType == 2){
			totalMinutes = 450;
		}
		// The x axis spans five sessions, so market type 0 gives 5 × 242 = 1210 minutes.
		resultData.totalMinutes = 5 * totalMinutes;
		// Days are merged in order into one list. high, low and maxVolume carry across days, while
		// the running average restarts with each day.
		mergeDataToResult(resultData, data.mDay1Entities);
		mergeDataToResult(resultData, data.mDay2Entities);
		mergeDataToResult(resultData, data.mDay3Entities);
		mergeDataToResult(resultData, data.mDay4Entities);
		mergeDataToResult(resultData, data.mDay5Entities);
		MinuteDate date1 = new MinuteDate();
		date1.date = data.mDate1;
		date1.position = 0;
		resultData.dates.add(date1);
		MinuteDate date2 = new MinuteDate();
		date2.date = data.mDate2;
		// Each date label sits at the start of its session, so for type 0 the positions are 0,
		// 242, 484, 726 and 968.
		date2.position = totalMinutes;
		resultData.dates.add(date2);
		MinuteDate date3 = new MinuteDate();
		date3.date = data.mDate3;
		date3.position = 2 * totalMinutes;
		resultData.dates.add(date3);
		MinuteDate date4 = new MinuteDate();
		date4.date = data.mDate4;
		date4.position = 3 * totalMinutes;
		resultData.dates.add(date4);
		MinuteDate date5 = new MinuteDate();
		date5.date = data.mDate5;
		date5.position = 4 * totalMinutes;
		resultData.dates.add(date5);
		// The first merged point supplies lastPrice, and get(0) throws if all five days are empty.
		resultData.lastPrice = resultData.entities.get(0).price;
		if(resultData.high == resultData.low){
			resultData.high += 0.01;
		}
		return resultData;
	}
	
	/**
	 * Appends one day's points to resultData. It updates the shared range and sets each point's
	 * sell flag and running average from that day's points alone.
	 */
	private static void mergeDataToResult(MinuteData resultData, ArrayList<MinuteEntity> resource){
		MinuteEntity temp = null;
		float totalValue = 0;
		float totalVolume = 0;
		for(MinuteEntity entity : resource){
			if(temp == null){
				entity.sell = entity.price >= 0;
			}else{
				if(entity.price != 0){
					entity.sell = entity.price > 0;
				}else{
					entity.sell = temp.sell;
				}
			}
			if(resultData.high == 0 || entity.price > resultData.high){
				resultData.high = entity.price;
			}
			if(resultData.low == 0 || entity.price < resultData.low){
				resultData.low = entity.price;
			}
			if(resultData.maxVolume == 0 || entity.volume > resultData.maxVolume){
				resultData.maxVolume = entity.volume;
			}
			
			if(totalValue == 0){
				entity.average = entity.price;
			}else{
				entity.average = totalValue / totalVolume;
			}
			totalValue += entity.price * entity.volume;
			totalVolume += entity.volume;
			temp = entity;
			resultData.entities.add(entity);
		}
	}
	
	/**
	 * Builds the axis labels for market type 0 at minute positions 0 to 242, with the midday break
	 * joined into one label. Any other type gets an empty list.
	 */
	private static List<MinuteDate> generateMinuteDates(int type){
		List<MinuteDate> result = new ArrayList<>();
		if(type == 0){
			MinuteDate date1 = new MinuteDate();
			date1.position = 0;
			date1.date = "09:30";
			result.add(date1);
			MinuteDate date11 = new MinuteDate();
			date11.position = 61;
			date11.date = "10:30";
			result.add(date11);
			MinuteDate date2 = new MinuteDate();
			date2.position = 121;
			date2.date = "11:30/13:30";
			result.add(date2);
			MinuteDate date21 = new MinuteDate();
			date21.position = 182;
			date21.date = "14:30";
			result.add(date21);
			MinuteDate date3 = new MinuteDate();
			date3.position = 242;
			date3.date = "15:30";
			result.add(date3);
		}
		return result;
	}
	
	public static String formatPrice(float value){
		String message = String.valueOf(value);
		DecimalFormat df = new DecimalFormat("0.00");
		try{
			// A float string such as "3.5" splits into two parts, so it is rewritten as "3.50".
			// Any exception keeps the String.valueOf text.
			if(message.split("\\.").length <= 2 || message.split("\\.")[1].length() < 2){
				message = df.format(value);
			}
		}catch(Exception e){
			
		}
		return message;
	}
	
	public static String formatVolume(float value){
		String message = String.valueOf(value);
		String[] units = { "", "万", "亿", "万亿" };
		//1060.00亿
		try{
			// Large values are divided by 10000 until they fall below it, and the unit reached is
			// appended. For 123456789, two divisions give 1.23456789, which is returned as "1.23亿"
			// in the default locale.
			if(value >= 10000){
				for (String unit : units) {
					   if (value < 10000) {
						   return String.format("%.2f%s", value, unit);
					   } else {
						   value /= 10000;
					   }
				}
			}
			// Values below 10000 are shown with one decimal, so 1234.56 becomes "1234.6".
			DecimalFormat df = new DecimalFormat("0.0");
			if(message.split("\\.").length <= 2 || message.split("\\.")[1].length() < 2){
				message = df.format(value);
			}
		}catch(Exception e){
			
		}
		return message;
	}
}
