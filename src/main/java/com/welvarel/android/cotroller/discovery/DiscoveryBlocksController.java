/*
 * Builds the paged JSON query for the block list, sends it through the shared NetClient under this
 * class's tag, cache key and token, and parses any non-empty reply into a BlocksListResult.
 * saveBlocksCacheData writes JSON back under that same cache key. One eagerly created instance is
 * reached through getInstance.
 */
package com.welvarel.android.cotroller.discovery;

import android.text.TextUtils;

import com.welvarel.android.api3.NetClient;
import com.welvarel.android.model2.discovery.BlocksListResult;

import java.util.Locale;

/**
 * Description:发现板块列表控制器
 */
public class DiscoveryBlocksController {

    private static DiscoveryBlocksController instance;

    static {
        instance = new DiscoveryBlocksController();
    }

    public static DiscoveryBlocksController getInstance() {
        return instance;
    }

    private DiscoveryBlocksController() {
    }

    /**
     * 缓存key 板块列表
     */
    public static final String STOCK_BLOCKS_CACHE_KEY = "stock_blocks_cache_key";

    /**
     * 请求标签 板块列表
     */
    public static final String STOCK_BLOCKS_REQUEST_TAG = "STOCK_BLOCKS_REQUEST_TAG";

    /**
     * 请求Token 板块列表
     */
    public static final String TOKEN_STOCK_BLOCKS = "0x001105";

    /**
     * 加载板块列表信息
     */
    public BlocksListResult getBlocksData(boolean isLoadMore, int offset, long mtime ,NetClient.NetResponseListener listener){
        // The template asks for 20 items starting at an offset, with mtime passed through.
        // Locale.US keeps the formatted digits ASCII in the JSON whatever the device locale is.
        String uri = "{\"value\":[\"flash.list\",{\"limit\":20, \"offset\":%d, \"mtime\": %d}]}";
        BlocksListResult modelData = null;
        // A fresh load always uses offset 0, so the offset argument only matters when isLoadMore
        // is true.
        if(isLoadMore){
            uri = String.format(Locale.US, uri, offset, mtime);
        }else{
            uri = String.format(Locale.US, uri, 0, mtime);
        }
        String temp = NetClient.getInstance().sendRequest(STOCK_BLOCKS_REQUEST_TAG, STOCK_BLOCKS_CACHE_KEY,true,TOKEN_STOCK_BLOCKS,
                uri, null, listener);
        // An empty or null reply leaves the result null.
        if (!TextUtils.isEmpty(temp)) {
            modelData = BlocksListResult.parseJsonToResult(temp);
        }
        return modelData;
    }

    /**
     *  保存本地缓存板块列表
     */
    public void saveBlocksCacheData(String jsonData) {
        // The bytes come from the platform default charset, and a null jsonData throws here.
        NetClient.getInstance().saveNetCacheData(STOCK_BLOCKS_CACHE_KEY, 0, System.currentTimeMillis(), jsonData.getBytes());
    }

}
