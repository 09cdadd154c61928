/*
 * Shows a list of sector blocks, each with a date header, a change percent, optional tipping-point
 * text and chart, and up to two top stocks. The list refreshes on pull-to-refresh and on a timer
 * while the fragment is visible. Becoming visible starts a HandlerThread-backed handler, posts an
 * initial load after 500 ms and schedules RefreshBlocksThread; becoming invisible cancels requests
 * and quits that looper. requestBlockData asks DiscoveryBlocksController for data, which can come
 * back both as an immediate return value and through a listener; either path replaces mListData
 * and recomputes the adapter's date headers. The adapter, the listener and the polling runnable
 * all read the fragment's mListData and mHandler.
 */
package com.welvarel.android.ui.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.discovery.DiscoveryBlocksController;
import com.welvarel.android.cotroller.stock.StockRefreshManager;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.graphic.blocks.SimpleMLineView;
import com.welvarel.android.model2.discovery.BlocksListModel;
import com.welvarel.android.model2.discovery.BlocksListResult;
import com.welvarel.android.model2.discovery.BlocksStockModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment showing the blocks list
 */
public class BlocksFragment extends BaseFragment implements
    SwipeRefreshLayout.OnRefreshListener {

  /**
   * Background looper for the delayed first load and the polling runnable; created in onVisible
   * and quit in onInvisible.
   */
  private HandlerThread mHandlerThread;
  private Handler mHandler;
  /**
   * Used only as a Runnable posted to mHandler; it is not started as a thread here.
   */
  private RefreshBlocksThread mThread;
  protected boolean isVisible = false;
  /**
   * Prevents scheduling a second polling chain within one visible period.
   */
  private boolean mStartRefresh;

  /**
   * Becomes true after the first response, success or failure; until then a result returned
   * directly by getBlocksData is not applied.
   */
  private boolean mHasInitData;
  private ListView mBlockList;
  private View mEmptyView;
  private BlocksListAdapter mAdapter;
  private SwipeRefreshLayout mRefreshLayout;

  /**
   * Null until data arrives, in which case the adapter reports zero rows and the empty view shows.
   */
  private BlocksListResult mListData;

  public static BlocksFragment newInstance() {
    BlocksFragment fragment = new BlocksFragment();
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_blocks, container, false);
    initView(view);
    initData();
    initListener();
    return view;
  }

  @Override
  public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
    if (isVisibleToUser) {
      isVisible = true;
      onVisible();
    } else {
      isVisible = false;
      onInvisible();
    }
  }

  protected void onVisible() {
    // The handler is nulled on each onInvisible, so every visible period gets a new thread and
    // looper.
    if (mHandler == null) {
      mHandlerThread = new HandlerThread("autoRefresh");
      mHandlerThread.start();
      mHandler = new Handler(mHandlerThread.getLooper());
    }
    if (mThread == null) {
      mThread = new RefreshBlocksThread();
    }

    // The first load runs on the handler thread 500 ms after becoming visible, with autoRefresh
    // set, so only the listener result updates the list.
    mHandler.postDelayed(new Runnable() {
      @Override public void run() {
        requestBlockData(false, true);
      }
    }, 500);

    // The interval is in seconds; 5 gives 5000 ms. Zero or a negative value disables polling.
    long refreshTime = StockRefreshManager.getRefreshInterval() * 1000L;
    if (!mStartRefresh && refreshTime > 0) {
      mHandler.postDelayed(mThread, refreshTime);
      mStartRefresh = true;
    }
  }

  private void onInvisible() {
    cancelAllRequest("STOCK_BLOCKS_REQUEST_TAG");
    if (mHandler != null && mThread != null) {
      mHandler.removeCallbacks(mThread);
      // Quitting the looper stops the thread and drops queued messages, including a pending first
      // load or poll.
      mHandler.getLooper().quit();
      mHandler = null;
      mHandlerThread = null;
      mThread = null;
    }
    if (mStartRefresh) {
      mStartRefresh = false;
    }
  }

  private void initView(View view) {
    mBlockList = (ListView) view.findViewById(R.id.blocks_list_view);
    mEmptyView = view.findViewById(R.id.list_empty_view);
    mBlockList.setEmptyView(mEmptyView);
    mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.blocks_ptr_frame);
  }

  private void initData() {
    mAdapter = new BlocksListAdapter();
    mBlockList.setAdapter(mAdapter);
  }

  private void initListener() {
    mRefreshLayout.setOnRefreshListener(this);
  }

  @Override public void onRefresh() {
    requestBlockData(false, false);
  }

  private void requestBlockData(boolean isLoadMore, boolean autoRefresh) {
    int start = 0;
    // Paging would start after the rows already loaded, but every shown caller passes isLoadMore
    // false, so start and mtime stay 0.
    if (isLoadMore && mListData != null) {
      start = mListData.blocksList.size();
    }
    long mtime = 0;
    if (isLoadMore && mListData != null && mListData.mTime > 0) {
      mtime = mListData.mTime;
    }

    // getBlocksData can return a result at once and also reports the network outcome later through
    // this listener.
    BlocksListResult temp = DiscoveryBlocksController.getInstance()
        .getBlocksData(isLoadMore, start, mtime, new NetClient.NetResponseListener() {
          @Override
          public void onSuccess(String cacheKey, String token, String uri,
              Map<String, String> postKql, String response) {
            // Set on both success and failure so later manual refreshes apply the directly
            // returned result.
            mHasInitData = true;
            mRefreshLayout.setRefreshing(false);
            // 更新板块数据刷新时间
            StockRefreshManager.recordBlocksRefreshTime();
            BlocksListResult result = BlocksListResult.parseJsonToResult(response);
            // If parsing fails, the old list stays on screen and the response is not saved.
            if (result != null) {
              mListData = result;
              mAdapter.setTitleLabels();
              mAdapter.notifyDataSetChanged();

              DiscoveryBlocksController.getInstance().saveBlocksCacheData(response);
            }
          }

          @Override
          public void onSuccess(Map<String, String> cacheKey, String token,
              Map<String, String> headers, Map<String, String> postKQL, Map<String, String> result) {

          }

          @Override public void onFailed(String cacheKey, String token, String uri,
              Map<String, String> getKql, int errorCode, String errorMsg) {
            mHasInitData = true;
            mRefreshLayout.setRefreshing(false);
          }

          @Override public void onFailed(Map<String, String> cacheKey, String token,
              Map<String, String> headers, Map<String, String> getKQL, int errorCode,
              String errorMsg) {

          }
        });

    // A directly returned result is shown only for a pull-to-refresh after the first response;
    // timer loads wait for the listener. For example, the initial 500 ms load never applies temp.
    if (mHasInitData && !autoRefresh && temp != null) {
      mListData = temp;
      mAdapter.setTitleLabels();
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * 板块Adapter
   */
  private class BlocksListAdapter extends BaseAdapter {

    /**
     * Row positions that show a date header.
     */
    private List<Integer> mTitleLabels;

    public BlocksListAdapter() {
      mTitleLabels = new ArrayList<Integer>();
    }

    @Override public int getCount() {
      return mListData != null ? mListData.blocksList.size() : 0;
    }

    @Override public BlocksListModel getItem(int position) {
      return mListData != null ? mListData.blocksList.get(position) : null;
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        // Inflated without a parent, so the ListView supplies the row's layout params.
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_blocks_list_item,
            null);
        holder.blockTime = (TextView) convertView.findViewById(R.id.block_time_text);
        holder.blockName = (TextView) convertView.findViewById(R.id.blocks_name_text);
        holder.blockPercent = (TextView) convertView.findViewById(R.id.blocks_percent_text);
        holder.tippingPoint = (TextView) convertView.findViewById(R.id.tipping_point_text);
        holder.stockName1 = (TextView) convertView.findViewById(R.id.block_stock_name1);
        holder.stockPrice1 = (TextView) convertView.findViewById(R.id.block_stock_price1);
        holder.stockContent2 = convertView.findViewById(R.id.block_stock_content2);
        holder.stockName2 = (TextView) convertView.findViewById(R.id.block_stock_name2);
        holder.stockPrice2 = (TextView) convertView.findViewById(R.id.block_stock_price2);
        holder.simpleMLine = (SimpleMLineView) convertView.findViewById(R.id.tipping_point_mline);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      BlocksListModel model = getItem(position);

      if (model != null) {
        // Only the first row of each date group shows the date.
        if (mTitleLabels.contains(position)) {
          holder.blockTime.setText(model.date);
          holder.blockTime.setVisibility(View.VISIBLE);
        } else {
          holder.blockTime.setVisibility(View.GONE);
        }

        holder.blockName.setText(model.blockName);
        holder.blockPercent.setText(model.blockChange + "%");
        setTextColor(model.blockChange, holder.blockPercent);
        // 如果是拐点评述类型
        if (model.type == 1) {
          holder.tippingPoint.setText(model.time + model.title + model.blockChange + "%");
          holder.tippingPoint.setVisibility(View.VISIBLE);
        } else {
          holder.tippingPoint.setVisibility(View.GONE);
        }

        if (model.topSymbols.size() > 0) {
          BlocksStockModel stock = model.topSymbols.get(0);
          holder.stockName1.setText(stock.name);
          holder.stockPrice1.setText(stock.last + "  " + stock.change + "%");
          setTextColor(stock.change, holder.stockPrice1);
        } else {
          // The first stock row is cleared rather than hidden when there are no top symbols.
          holder.stockName1.setText("");
          holder.stockPrice1.setText("");
        }

        if (model.topSymbols.size() > 1) {
          BlocksStockModel stock = model.topSymbols.get(1);
          holder.stockName2.setText(stock.name);
          holder.stockPrice2.setText(stock.last + "  " + stock.change + "%");
          setTextColor(stock.change, holder.stockPrice2);
          holder.stockContent2.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE keeps the second stock row's space, so rows keep a steady height.
          holder.stockContent2.setVisibility(View.INVISIBLE);
        }

        // The mini line chart shows only for type 1 rows whose first line has points.
        if (model.type == 1 && model.mlineData.lineOne.size() > 0) {
          holder.simpleMLine.setVisibility(View.VISIBLE);
          holder.simpleMLine.setGraphicData(model.mlineData);
        } else {
          holder.simpleMLine.setVisibility(View.GONE);
        }
      }

      return convertView;
    }

    /**
     * Marks the first position of each run of equal dates; dates A, A, B, A give headers at 0, 2
     * and 3. An empty date resets the check, so the next row always gets a header.
     */
    public void setTitleLabels() {
      mTitleLabels.clear();
      String lastDate = "";
      if (getCount() > 0) {
        for (int i = 0; i < mListData.blocksList.size(); i++) {
          BlocksListModel model = mListData.blocksList.get(i);
          String temp = model.date;
          if (TextUtils.isEmpty(lastDate) || (!lastDate.equals(temp))) {
            mTitleLabels.add(i);
            lastDate = temp;
          }
        }
      }
    }

    /**
     * Positive, negative and zero values map to states 0, 1 and 2 of StockStatusHelper's color
     * set.
     */
    private void setTextColor(float value, TextView textView) {
      if (value > 0) {
        textView.setTextColor(StockStatusHelper.getColorIntValueByState(getActivity(), 0));
      } else if (value < 0) {
        textView.setTextColor(StockStatusHelper.getColorIntValueByState(getActivity(), 1));
      } else {
        textView.setTextColor(StockStatusHelper.getColorIntValueByState(getActivity(), 2));
      }
    }

    private class ViewHolder {
      public TextView blockTime;
      public TextView blockName;
      public TextView blockPercent;
      public TextView tippingPoint;
      public TextView stockName1;
      public TextView stockPrice1;
      public View stockContent2;
      public TextView stockName2;
      public TextView stockPrice2;
      public SimpleMLineView simpleMLine;
    }
  }

  // 刷新轮询线程
  private class RefreshBlocksThread extends Thread {

    /**
     * With a non-positive interval nothing is reposted, so polling ends. When a refresh is due, it
     * loads and reposts after a full interval. Otherwise it waits only the remainder: a refresh
     * time of 10000 ms, an interval of 5000 ms and a current time of 12000 ms give a delay of 3000
     * ms.
     */
    public void run() {
      long refreshInterval = StockRefreshManager.getRefreshInterval() * 1000L;
      Handler handler = mHandler;
      if (refreshInterval > 0) {
        if (StockRefreshManager.shouldBlocksRefresh()) {
          requestBlockData(false, true);
          // onInvisible quits the looper and nulls the handler. The handler is read once, so a
          // run already in progress posts to the quit looper, which drops it.
          if (handler != null) {
            handler.postDelayed(this, refreshInterval);
          }
        } else {
          long oldTime = StockRefreshManager.getBlocksRefreshTime();
          long curTime = System.currentTimeMillis();
          if (handler != null) {
            handler.postDelayed(this, oldTime + refreshInterval - curTime);
          }
        }
      }
    }
  }
}
