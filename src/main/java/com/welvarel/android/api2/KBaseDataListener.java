/*
 * Holds one success listener and one error listener, which the request classes' getRequest
 * overloads read straight from the public fields. The second constructor supplies a
 * CommonErrorListener, so a failure stops the refresh spinner and finishes the activity.
 */
package com.welvarel.android.api2;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class KBaseDataListener<T> {
    public Response.Listener<T> mListener;
    public Response.ErrorListener mErrorListener;

    public KBaseDataListener(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        mListener = listener;
        mErrorListener = errorListener;
    }

    public KBaseDataListener(Response.Listener<T> listener, Context context, SwipeRefreshLayout mFrameLayout, Activity activity) {
        mListener = listener;
        mErrorListener = new CommonErrorListener(context, mFrameLayout, activity);
    }

    /**
     * Both forwarders do nothing when their listener is null.
     */
    public void onResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    public void onErrorResponse(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
