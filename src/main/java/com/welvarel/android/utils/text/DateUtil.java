/*
 * Formats dates as strings and parses strings back into dates with SimpleDateFormat, creating a
 * new formatter in each call so no formatter is shared between threads. Most parsing goes through
 * strToDateLong, which returns null on failure, and callers check for that null before doing
 * arithmetic. Day shifts add or subtract a fixed 24 hours of milliseconds. The relative-time
 * methods compare a parsed publish time with System.currentTimeMillis() using the minute, hour and
 * day constants.
 */
package com.welvarel.android.utils.text;

import android.annotation.SuppressLint;

import com.welvarel.android.utils.Loger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatters are built with the default locale and default time zone, and this annotation silences
 * lint about that.
 */
@SuppressLint("SimpleDateFormat") 
public class DateUtil 
{
	/**
	 * This has the same value as MS_IN_ONE_DAY and is the step used for next-day and previous-day
	 * shifts; in a zone with daylight saving, a 25-hour day shifted from midnight by 24 hours
	 * stays on the same calendar date.
	 */
	private static final long onedaytime	= 86400000L;	//1000 * 60 * 60 * 24
	private static final long MS_IN_ONE_MINUTE = 60000L; //1000 * 60
	private static final long MS_IN_ONE_HOUR = 3600000L; //1000 * 3600 = 1000 * 60 * 60
	private static final long MS_IN_ONE_DAY = 86400000L; //1000 * 86400 = 1000 * 60 * 60 * 24
	
	//赛事直播入口自动打开的阈值，单位毫秒
	public static final int PERIOD_PREMATCH_LIVE_OPEN = 5 * 60 * 1000;
	
		
	/**
	 * 
	 * 获取当前日期的字符串 yyyy-MM-dd
	 * 
	 */
	
    public static String getStringDate1() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
    
	/**
	 * 
	 *  * 将长整型数字转换为日期格式的字符串
	 * @param date 
	 * 
	 */
    public static String getStringDateTime(long date){
        // The argument is milliseconds since the epoch, shown in the device's default time zone.
        Date currentTime = new Date(date);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
    
    
    /**
     * The pattern goes straight to SimpleDateFormat, so a malformed pattern throws
     * IllegalArgumentException instead of returning a value.
     */
    public static String getStringDateTime(long date, String format){
        Date currentTime = new Date(date);
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        String dateString = formatter.format(currentTime);
        return dateString;
    }
    
    /**
     * This parses HH:mm:ss and re-emits only minutes and seconds, dropping the hour, so "01:05:30"
     * becomes "05:30"; on any failure the error is logged and "00:00" is returned.
     */
    public static String getTimeFromString(String pubTimeStr) {
    	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    	String dateString = "00:00";
    	try {
    		Date timeInStr = formatter.parse(pubTimeStr);
    		//第一个HH指以24因此显示
    		formatter.applyPattern("mm:ss");
    		dateString = formatter.format(timeInStr);
    	} catch (Exception e) {
    		Loger.e(e.toString());
    	}
    	return dateString;

    }
    
    
    /**
     * 
     * 将字符串转为日期 yyyyMMdd
     * @param strDate
     * 
     */
    public static Date NSStringToNSDate(String strDate){
    	
    	// The pattern has no "HH", so strToDateLong uses its exception branch, which logs a bad
    	// string and returns null.
    	String format = "yyyyMMdd";
    	return strToDateLong(strDate, format);
    }
    
	/**
	 * 
	 *  将日期转为字符串 yyyyMMdd
	 * @param date
	 * 
	 */
    public static String NSDateToNSString(Date date){
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        
        String dateString = formatter.format(date);
        
        return dateString;
    }
	
    /**
     * 
     * 通过当前时间（格式:yyyyMMdd）得到明天的时间
     * @param strCurDate
     * 
     */
	public static String nextDateStringFromDateString(String strCurDate){
		
		Date date = NSStringToNSDate(strCurDate);
		
		// A null from a failed parse is passed on as null instead of being shifted.
		if (date == null) return null;
		Date tommorrow = new Date(date.getTime() + onedaytime);
		
		return NSDateToNSString(tommorrow);
	}
    
	/**
	 * 
	 *  通过当前时间（格式为Date）得到明天的时间
	 */
	public static String nextDateStringFromDate(Date curDate){
		
		// Unlike the string overloads, there is no null check here, so a null curDate fails on
		// getTime().
		Date tommorrow = new Date(curDate.getTime() + onedaytime);
		
		return NSDateToNSString(tommorrow);
	}
	
	/**
     * 
     *  通过当前时间（格式:yyyyMMdd）得到昨天的时间
     * @param strCurDate
	 */
	public static String preDateStringFromDateString(String strCurDate){
		
		Date date = NSStringToNSDate(strCurDate);
		
		if (date == null) return null;
		Date yestoday = new Date(date.getTime() - onedaytime);
		
		return NSDateToNSString(yestoday);
	}
    
	/**
	 * 
	 *  通过当前时间（格式为Date）得到昨天的时间
	 */
	public static String preDateStringFromDate(Date curDate){
		
		Date yestoday = new Date(curDate.getTime() - onedaytime);
		
		return NSDateToNSString(yestoday);
	}
	
	/*
	 * 将字符串转为默认格式的日期yyyy-MM-dd HH:mm:ss
	 */
    public static Date strToDateLong(String strDate) 
    {
      // This pattern contains "HH", so the ParsePosition branch is used and failures give null
      // without any log entry.
      String format = "yyyy-MM-dd HH:mm:ss";
      return strToDateLong(strDate, format);
    }
    
    /**
     * 将字符串转为日期
     * @param strDate
     * @param format
     */
    public static Date strToDateLong(String strDate, String format) 
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date strtodate = null;
        // The check is case-sensitive, so patterns that use only "hh" or "kk" take the exception
        // branch.
        if (format.contains("HH"))
        {
        	ParsePosition pos = new ParsePosition(0);
        	// parse with a ParsePosition returns null instead of throwing and ignores any text
        	// after the matched part.
        	strtodate = formatter.parse(strDate, pos);
        }
        else
        {
        	try{
            	// ParseException is caught and logged, and null is returned.
            	strtodate = formatter.parse(strDate);
            }catch(ParseException e){
            	Loger.e("时间解析错误", e.toString());
            }
        }

        return strtodate;
      }
    
     /**
     * 将字符串转为时间戳
     * 格式 "yyyy-MM-dd HH:mm:ss"，解析失败时返回当前时间
     * @param strDate
     */
    public static long strToTimeLong(String strDate) {
    	// The current time is the fallback, so an unparsable string behaves as if it meant "now".
    	long time = System.currentTimeMillis();
    	try{
        	DateFormat format2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	Date date=format2.parse(strDate);
        	time = date.getTime();
        }catch(ParseException e){
        	Loger.e("时间解析错误", e.toString());
        }
    	
    	return time;
    }
    
    /**
     * 转换日期字符串的格式 如:yyyy-MM-dd HH:mm:ss
     * @param strDate
     * @param strDateFormatter
     * @param sformatter
     * @return 例如,传入的strDate为：2034-11-11 15:30:29，strDateFormatter为:yyyy-MM-dd HH:mm:ss，sformatter为MM-dd HH:mm
     *         则从输入值中拆出部分日期输出，类似于SubString，因此和字符串本身的格式（sformatter）必须是拆分的合理。例如字面是YYYY却拆出了日期，则无意义！
     */
    public static String getSplitString(String strDate,String strDateFormatter,String sformatter){
          Date strtodate = strToDateLong(strDate,strDateFormatter);
          // If the input does not match strDateFormatter, it is returned unchanged instead of
          // being reformatted.
          if (strtodate == null) return strDate;
          SimpleDateFormat formatter = new SimpleDateFormat(sformatter);
          String dateString = formatter.format(strtodate);
          
          return dateString;
    }
    
    /** 
     * 日期的dates与format指出的格式一致
     * 根据日期算出星期 
     * @param dates 
     * @return 星期的字符串，如 周一 
     */ 
    public static String getWeekOfDate(String dates, String dateFormat) { 
        String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"}; 
        DateFormat fmt = new SimpleDateFormat(dateFormat); 
         
        Date date = null; 
        try { 
            date = fmt.parse(dates); 
        } catch (ParseException e) { 
            e.printStackTrace(); 
        } 
        if (date == null) return "";
        Calendar cal = Calendar.getInstance(Locale.getDefault()); 
        cal.setTime(date); 
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives indexes 0
        // to 6 into weekDays, which starts at Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1; 
        if (w < 0) 
            w = 0; 
        return weekDays[w]; 
    } 
    
    /**
     * 将 2013-01-21 00:00:00格式的时间转化为 月日 时:分的格式
     * 如: 1月21日 00:00
     * @param iDateStr 某时刻的日期表达
     */
    public static String getMonthDayHourMin(String iDateStr){
    	String result = "";
    	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// A null input returns an empty string, an empty input skips parsing and also returns an
    	// empty string, and an unparsable input is returned as is.
    	if (null == iDateStr) return result;
		int length = iDateStr.length();
		
		try{
    		if (length > 0){
    			Date tDate = tDateFormat.parse(iDateStr);
    			Calendar pCalendar = Calendar.getInstance(Locale.getDefault());
    			pCalendar.setTime(tDate);
    			
    			int pMonth = pCalendar.get(Calendar.MONTH) + 1;
    			int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);    			
    		
    			int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
    			int pMinute = pCalendar.get(Calendar.MINUTE); 
    			
    			// Hour and minute are padded to two digits by hand, so hour 9 and minute 5 give
    			// "09:05", while month and day are not padded.
    			result += pMonth + "月" + pDay + "日 " + ((pHour < 10) ? "0" : "") + pHour + ":" + ((pMinute < 10) ? "0" : "") + pMinute;  			
    		}
		 } catch (ParseException e) {
			 result = iDateStr;
		}
		
		return result;
    }
    
    /**
     * 由发布时间和系统当前时间转为发布时间本时区表达的字符串
     * 判定逻辑：
     * 	一）参数：pubStrTime为发布日期，formatter为其格式
     * 	二）获得发布(pub)日期pubDate中的 年月日 时分信息
     * 	三）计算以毫秒为单位的发布(pub)时间 和 系统(c)时间的 差值
     * 		a)差值 < 0，当做 "刚刚"
     * 		b)差值 >= 0，从小范围到大范围判断
     */
    @SuppressLint("DefaultLocale") 
    public static String getStringFromPubTime(String pubStrTime, String formatter) {
    	// The raw input is returned when it does not parse; otherwise every branch below assigns result.
    	String result = pubStrTime;
    	
    	Date pubDate = DateUtil.strToDateLong(pubStrTime, formatter);
    	// An unparsable publish time is returned exactly as given.
    	if (pubDate == null) return result;
    	Calendar pCalendar = Calendar.getInstance(Locale.getDefault());
    	pCalendar.setTime(pubDate);
    	
    	int pYear = pCalendar.get(Calendar.YEAR);
    	int pMonth = pCalendar.get(Calendar.MONTH) + 1;
    	int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);
    	
    	int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
    	int pMinute = pCalendar.get(Calendar.MINUTE);
    	
    	long pTimeMs = pCalendar.getTimeInMillis();
    	    	
    	Calendar cCalendar = Calendar.getInstance(Locale.getDefault());
    	long cTimeMs = System.currentTimeMillis();
    	cCalendar.setTimeInMillis(cTimeMs);
    	int cYear = cCalendar.get(Calendar.YEAR);
    	int cDay = cCalendar.get(Calendar.DAY_OF_MONTH);
    	
    	// A negative difference means the publish time is in the future, and it is shown as "刚刚"
    	// like anything less than a minute old.
    	long timeDiffInMs = cTimeMs - pTimeMs;
    	if (timeDiffInMs < 0){
    		result = "刚刚";
    	}
    	if(timeDiffInMs >= 0){
    		if (timeDiffInMs < MS_IN_ONE_MINUTE){
    			result = "刚刚";
    		} else if (timeDiffInMs >= MS_IN_ONE_MINUTE && timeDiffInMs < MS_IN_ONE_HOUR) {
    			// Integer division rounds down, so 150000 ms becomes 2 分钟前.
    			result = timeDiffInMs / MS_IN_ONE_MINUTE + "分钟前";
    		} else if (timeDiffInMs >= MS_IN_ONE_HOUR && timeDiffInMs < MS_IN_ONE_DAY) {
    			// Only the day of month is compared here; within 24 hours a different day can only
    			// be the previous day, so it is shown as 昨天 with the publish time.
    			if (cDay == pDay){
    				result = timeDiffInMs / MS_IN_ONE_HOUR + "小时前";
    			} else {
    				result = String.format("昨天%02d:%02d", pHour, pMinute);
    			}    			
    		} else if (timeDiffInMs >= MS_IN_ONE_DAY && timeDiffInMs < 2 * MS_IN_ONE_DAY){
    			// Between 24 and 48 hours, a day-of-month gap of 1 or 2 picks 昨天 or 前天; across a
    			// month boundary the gap is negative (publish on the 30th at 22:00, now the 1st at
    			// 10:00 gives 1 - 30 = -29) and the full date with year is shown.
    			if (cDay - pDay == 1) {
    				result = String.format("昨天%02d:%02d", pHour, pMinute);
    			} else if (cDay - pDay == 2){
    				result = String.format("前天%02d:%02d", pHour, pMinute);
    			} else {
    				result = pYear + "年" + pMonth + "月" + pDay + "日";
    			}    			
    		} else if (timeDiffInMs >= 2 * MS_IN_ONE_DAY && timeDiffInMs < 3 * MS_IN_ONE_DAY){
    			// Between 48 and 72 hours, a gap of 2 gives 前天, a larger gap gives month and day,
    			// with the year only when the years differ, and a negative gap at a month boundary
    			// gives the full date.
    			if (cDay - pDay == 2) {
    				result = String.format("前天%02d:%02d", pHour, pMinute);
    			} else if (cDay - pDay > 2){
    				if (pYear != cYear) {
    					result = pYear + "年" + pMonth + "月" + pDay + "日";
    				} else {
    					result = String.format("%d月%d日%02d:%02d", pMonth, pDay, pHour, pMinute);
    				}
    			} else {
    				result = pYear + "年" + pMonth + "月" + pDay + "日";
    			}    				
    		} else if (timeDiffInMs >= 3 * MS_IN_ONE_DAY){
    			// From three days on, the year is shown only when the publish year differs from
    			// the current year.
    			if (pYear != cYear) {
					result = pYear + "年" + pMonth + "月" + pDay + "日";
				} else {
					result = String.format("%d月%d日%02d:%02d", pMonth, pDay, pHour, pMinute);
				}
    		} 
    	}
    	
    	return result;        
    }
    
    
    /**
     * 图文直播界面的 时间显示的简化格式
     * @param pubStrTime		// 发布时间
     * @param formatter
     * @return	显示时间的字符串
     */
    @SuppressLint("DefaultLocale") 
    public static String imgTxtGeneralTimeStr(String pubStrTime, String formatter) {
    	// "刚刚" is the result for an unparsable time and for a future time, since only a
    	// non-negative difference changes it.
    	String result = "刚刚";    	
    	Date pubDate = DateUtil.strToDateLong(pubStrTime, formatter);
    	if (pubDate == null) return result;
    	Calendar pCalendar = Calendar.getInstance(Locale.getDefault());
    	pCalendar.setTime(pubDate);
    	
    	int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
    	int pMinute = pCalendar.get(Calendar.MINUTE);
    	
    	long pTimeMs = pCalendar.getTimeInMillis();
    	    	
    	long cTimeMs = System.currentTimeMillis();
    	
    	long timeDiffInMs = cTimeMs - pTimeMs;
    	if(timeDiffInMs >= 0){
    		if (timeDiffInMs < MS_IN_ONE_MINUTE){
    			result = "刚刚";
    		} else if (timeDiffInMs >= MS_IN_ONE_MINUTE && timeDiffInMs < MS_IN_ONE_HOUR) {
    			result = timeDiffInMs / MS_IN_ONE_MINUTE + "分钟前";
    		} else {
    			// An hour or more shows only HH:mm with no date, so an entry from an earlier day
    			// looks like a time from today.
    			result = String.format("%02d:%02d", pHour, pMinute);
    		}    			 		
    	}
    	
    	return result;        
    }
    
    /**
     * 根据直播的开始时间，是否可以打开赛事直播界面，即距开始时间不足 PERIOD_PREMATCH_LIVE_OPEN 毫秒时可以打开
     * @param matchStartTime	赛事直播的开始时间
     */
    public static boolean isLiveEntryOpen(String matchStartTime) {
    	boolean result = false;
    	// An unparsable start time becomes the current time, so the difference is about zero and
    	// the entry opens.
    	long startTimeStamp = strToTimeLong(matchStartTime);
		long currentTimeStamp = System.currentTimeMillis();
		
		// Any start already passed gives a negative difference, which also opens the entry; a
		// start 3 minutes away gives 180000 < 300000, which is true.
		if (startTimeStamp - currentTimeStamp < PERIOD_PREMATCH_LIVE_OPEN) {
			result = true;
		}
    	return result;
    }

}
