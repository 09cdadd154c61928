/*
 * Hands out the request objects for managing watch-list groups and the stocks in them: fetch, add,
 * rename, delete and sort groups, and add, delete, move and sort stocks. Each method passes its
 * arguments and a StockGroupActionListener to the matching request class's static getInstance
 * factory and returns that object without sending it. Methods that take one group name wrap it in
 * a one-element list where the factory expects a list. The tag constants give group operations
 * values from 4112 to 4116 and stock operations values from 16 to 20.
 */
package com.welvarel.android.cotroller.stock;

import com.welvarel.android.api.stock.KRequestAddFocusGroup;
import com.welvarel.android.api.stock.KRequestAddFocusStock;
import com.welvarel.android.api.stock.KRequestGetFocusList;
import com.welvarel.android.api.stock.KRequestMoveFocusStock;
import com.welvarel.android.api.stock.KRequestRemoveFocusGroup;
import com.welvarel.android.api.stock.KRequestRemoveFocusStock;
import com.welvarel.android.api.stock.KRequestRenameFocusGroup;
import com.welvarel.android.api.stock.KRequestSortFocusGroup;
import com.welvarel.android.api.stock.KRequestSortFocusStock;
import com.welvarel.android.model.stock.FocusStockActionResult;
import com.welvarel.android.model.stock.LocalFocusStock;

import java.util.ArrayList;

/**
 * 自选股相关请求服务
 */
public class StockGroupController {

	/**
	 * 自选股组相关网络请求TAG
	 */
	public static final int TAG_LFG_ADD 			= 4113;
	/**
	 * Group tags are 4112 get, 4113 add, 4114 delete, 4115 rename and 4116 sort; none of them
	 * overlaps the stock tags 16 to 20.
	 */
	public static final int TAG_LFG_DELETE 			= 4114;
	public static final int TAG_LFG_GET 			= 4112;
	public static final int TAG_LFG_CHANGE_NAME 	= 4115;
	public static final int TAG_LFG_SORT        	= 4116;
	/**
	 * 自选股相关网络请求TAG
	 */
	public static final int TAG_LFS_ADD             = 17;
	/**
	 * Stock tags follow the same order as the group tags: 16 get, 17 add, 18 delete, 19 move, 20
	 * sort.
	 */
	public static final int TAG_LFS_DELETE          = 18;
	public static final int TAG_LFS_GET             = 16;
	public static final int TAG_LFS_MOVE            = 19;
	public static final int TAG_LFS_SORT            = 20;

	/**
	 * Eager singleton; building it also stores the LocalFocusStockManager singleton in fsm.
	 */
	private static StockGroupController instance    = new StockGroupController();
	private LocalFocusStockManager fsm;

	private StockGroupController() {
		fsm = LocalFocusStockManager.getInstance();
	}

	public static StockGroupController getInstance() {
		return instance;
	}

	// ---------------------- Group operate interface ----------------------
	/**
	 * 自选股组请求接口
	 */
	public interface StockGroupActionListener {
		/**
		 * 成功回调
		 */
		public void onSuccess(int tag, Object result);
		/***
		 * 失败回调
		 */
		public void onFail(int tag,int error, String msg);
	}

	/**
	 * Fetching the group list needs only the listener; the factory gets no group name or stock
	 * list.
	 */
	public KRequestGetFocusList getFocusGroupRequest(StockGroupActionListener listener){
		return KRequestGetFocusList.getInstance(listener);
	}
	
	/**
	 * 添加自选股组
	 * @param groupName 组名
	 */
	public KRequestAddFocusGroup<FocusStockActionResult> addFocusStockGroup(String groupName, StockGroupActionListener listener){
		return KRequestAddFocusGroup.getInstance(groupName, listener);
	}
	/**
	 * 重命名自选股
	 * @param replaceFrom	要替换的新面名字，也就是要改名的组名
	 * @param replaceTo		改名需要的新明
	 */
	public KRequestRenameFocusGroup<FocusStockActionResult> renameFocusStockGroup(String replaceFrom, String replaceTo, StockGroupActionListener listener){
		// replaceFrom is the current group name and replaceTo the new one, passed in that order.
		return KRequestRenameFocusGroup.getInstance(replaceFrom, replaceTo, listener);
	}
	/**
	 * 删除自选股组
	 * @param groupName 组名
	 */
	public KRequestRemoveFocusGroup<FocusStockActionResult> deleteStockGroup(String groupName,
                                                                             StockGroupActionListener listener){
		return KRequestRemoveFocusGroup.getInstance(groupName, listener);
	}
	/**
	 * 给自选股组排序
	 * @param groups	按顺序排列的ArrayList<String>
	 */
	public KRequestSortFocusGroup<FocusStockActionResult> sortStockGroup(ArrayList<String> groups, StockGroupActionListener listener){
		// The list's order is the desired group order and is passed along as given.
		return KRequestSortFocusGroup.getInstance(groups, listener);
	}
	// ---------------------- Stock operate interface ----------------------
	
	/**
	 * 重新排序自选股
	 * @param sourceList	
	 */
	public KRequestSortFocusStock<FocusStockActionResult> sortFocusStock(ArrayList<LocalFocusStock> sourceList,
                                                                         String groupName, StockGroupActionListener listener){
		// Sorting is scoped to one group: sourceList gives that group's stocks in their new order.
		return KRequestSortFocusStock.getInstance(sourceList, groupName, listener);
	}

	/**
	 * 删除自选股
	 * @param sourceList 要删除的股票列表
	 * @param groupName  	所属分组
	 */
	public KRequestRemoveFocusStock<FocusStockActionResult> deleteFocusStock(ArrayList<LocalFocusStock> sourceList, 
                                                                             String groupName, StockGroupActionListener listener){
		// Wraps the single group in a fresh list so this overload makes the same factory call as
		// the list-taking one below; a null groupName becomes a one-element list holding null.
		ArrayList<String> groupList = new ArrayList<String>();
		groupList.add(groupName);
		return KRequestRemoveFocusStock.getInstance(sourceList, groupList, listener);
	}
	
	/**
	 * 删除自选股
	 * @param sourceList 要删除的股票列表
	 * @param groupList  	所属分组列表
	 */
	public KRequestRemoveFocusStock<FocusStockActionResult> deleteFocusStock(ArrayList<LocalFocusStock> sourceList, 
                                                                             ArrayList<String> groupList,
                                                                             StockGroupActionListener listener) {
		// Same factory call as the single-group overload, but with the caller's own group list.
		return KRequestRemoveFocusStock.getInstance(sourceList, groupList, listener);
	}
	
	/**
	 * 将自选股移动到另外一个组
	 * @param sourceList 自选股列表
	 * @param sourceGroup 原始组
	 * @param targetGroup	目标组
	 */
	public KRequestMoveFocusStock<FocusStockActionResult> moveFocusStock(ArrayList<LocalFocusStock> sourceList,
                                                                         String sourceGroup, String targetGroup,
                                                                         StockGroupActionListener listener){
		// sourceGroup and targetGroup are passed separately, not as a list, unlike the add and
		// delete calls.
		return KRequestMoveFocusStock.getInstance(sourceList, sourceGroup, targetGroup, listener);
	}
	
	/**
	 * 添加股票到自选股组
	 * @param stock		绑定的股票
	 * @param groupName	这一个组名
	 */
	public KRequestAddFocusStock<FocusStockActionResult> addFocusStock(LocalFocusStock stock, 
                                                                       String groupName, StockGroupActionListener listener){
		// Only one stock is added per call, but the factory takes a group list, so the name is
		// wrapped in a one-element list.
		ArrayList<String> groupList = new ArrayList<String>(); 
		groupList.add(groupName);
		return KRequestAddFocusStock.getInstance(stock, groupList, listener);
	}
}
