/*
 * Decides whether watch-list groups or the sector list are due for a refresh by comparing
 * timestamps kept in the app's shared preferences with the refresh period the user chose. Group
 * times are stored under the group name plus a fixed suffix, and the sector time under its own
 * key. The record* methods write the current time after a refresh, and the should* methods compare
 * against it later.
 */
package com.welvarel.android.cotroller.stock;

import com.welvarel.android.KApplication;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.ui.user.UserSettingsActivity;

import java.util.List;

/**
 * 刷新时间管理器
 *
 */
public class StockRefreshManager {
    /**
     * 时间后缀
     */
    private static String SP_KEY_GROUP_REFRESH_END_FIX = "SP_KEY_GROUP_REFRESH_END_FIX";
    /**
     * 板块刷新时间的key
     */
    private static String SP_KEY_BLOCKS_REFRESH_KEY = "SP_KEY_BLOCKS_REFRESH_KEY";
    /**
     * 根据分组名称解析分组刷新时间
     * @return  百分百应该需要刷新返回true, 否则为false
     */
    public static boolean shouldRefreshByName(String showName){
        // A time never recorded reads as 0, so the difference is the whole epoch time and the
        // result is true for any ordinary interval. Example: interval 30 s, last record at 1000
        // ms, now 31000 ms gives 30000, not greater than 30000, so false; at 31001 ms it is true.
        long nowTime = System.currentTimeMillis() ;//得到当前时间点 ，System.currentTimeMillis()这个方法返回从1970到现在的毫秒数
        long lastRecordTime = getRefreshTimeByName(showName);
        if(nowTime - lastRecordTime > getRefreshInterval() * 1000){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * 根据板块刷新时间判断是否需要刷新
     * @return  百分百应该需要刷新返回true, 否则为false
     */
    public static boolean shouldBlocksRefresh(){
        long nowTime = System.currentTimeMillis() ;//得到当前时间点 ，System.currentTimeMillis()这个方法返回从1970到现在的毫秒数
        long lastRecordTime = getBlocksRefreshTime();
        if(nowTime - lastRecordTime > getRefreshInterval() * 1000){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * 获取用户设置的刷新周期
     * @return  返回多少秒为一个刷新周期
     */
    public static long getRefreshInterval(){
        // With no saved setting the position is 1; UserSettingsActivity maps the position to
        // seconds, which callers multiply by 1000.
        int updateIndex =   KApplication.sharedPreferences.getInt( UserSettingsActivity.getSPRefreshKey(), 1);
        long intervalTime =  UserSettingsActivity.getIntervalByPosition(updateIndex);
        return intervalTime ;
    }

    /**
     * 根据分组名称解析分组刷新时间
     * @return  上次刷新的时间点, 如果存在返回大于0的正整数;
     * 否则为等于0;
     */
    public static long getRefreshTimeByName(String showName){
        // The key is the group name followed by the suffix, so groups with the same name share one
        // timestamp.
        long lastTime = KApplication.sharedPreferences.getLong(showName+SP_KEY_GROUP_REFRESH_END_FIX, 0);
        return lastTime;
    }

    /**
     * 记录分组名称解析分组刷新完成时间;
     */
    public static void recordRefreshTimeByName(String showName){
        // commit() writes synchronously on the calling thread.
        KApplication.sharedPreferences.edit().putLong(showName+SP_KEY_GROUP_REFRESH_END_FIX, System.currentTimeMillis()).commit();
    }

    /**
     * 获取板块刷新时间
     * @return  上次刷新的时间点, 如果存在返回大于0的正整数;
     * 否则为等于0;
     */
    public static long getBlocksRefreshTime(){
        long lastTime = KApplication.sharedPreferences.getLong(SP_KEY_BLOCKS_REFRESH_KEY, 0);
        return lastTime;
    }

    /**
     * 记录板块刷新完成时间;
     */
    public static void recordBlocksRefreshTime(){
        KApplication.sharedPreferences.edit().putLong(SP_KEY_BLOCKS_REFRESH_KEY, System.currentTimeMillis()).commit();
    }

    /**
     * 记录所有分组的刷新时间
     */
    public static void recordAllRefreshTime(List<LocalFocusGroup> modelList){
        // One timestamp is taken before the loop so every group gets the same value; each group is
        // committed separately, and an empty list writes nothing.
        long curTime = System.currentTimeMillis();
        LocalFocusGroup group;
        String name;
        for(int i=0, il = modelList.size(); i<il; i++) {
            group = modelList.get(i);
            name  = group.name;
            //跟新时间
            KApplication.sharedPreferences.edit().putLong(name+SP_KEY_GROUP_REFRESH_END_FIX, curTime).commit();
        }
    }
}
