/*
 * Handles a failed Volley request by stopping the given pull-to-refresh spinner and then finishing
 * the given activity; either may be null to skip its step.
 */
package com.welvarel.android.api2;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 错误处理
 */
public class CommonErrorListener implements Response.ErrorListener {
    private Context mContext;
    private SwipeRefreshLayout mFrameLayout;
    private Activity mActivity;

    public CommonErrorListener(Context context, SwipeRefreshLayout frameLayout, Activity activity) {
        this.mContext = context;
        this.mFrameLayout = frameLayout;
        this.mActivity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error itself is not inspected: every failure takes the same two steps.
        if (mFrameLayout != null) {
            mFrameLayout.setRefreshing(false);
        }

        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
