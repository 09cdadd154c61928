/*
 * Base support Fragment that forwards activity-created, resume, pause and user-visible-hint events
 * to a FragmentUserVisibleController and exposes the controller's state through the
 * UserVisibleCallback methods. It also offers request helpers that add to the application's Volley
 * queue or go through VolleyNetwork, with delayed variants that post on a Handler the caller
 * supplies. Its toast helpers pass through to a hosting BaseFragmentActivity. onDestroy cancels
 * queued requests tagged with TAG, the runtime class name.
 */
package com.welvarel.android.base;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.welvarel.android.KApplication;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api2.KBaseDataListener;
import com.welvarel.android.api2.VolleyNetwork;
import com.welvarel.android.model2.BaseModelKQL;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.ui.FragmentUserVisibleController;

public class BaseFragment extends Fragment implements FragmentUserVisibleController.UserVisibleCallback{

    /**
     * Runtime class name, equal to the tag set by the single-argument doRequest, so onDestroy
     * cancels those requests.
     */
    public final String TAG = this.getClass().getName();

    /**
     * The fragment is passed both as the fragment and as the callback, so the controller reaches
     * back through the UserVisibleCallback methods below.
     */
    FragmentUserVisibleController mController = new FragmentUserVisibleController(this, this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forwarded after super, once the host activity's onCreate has finished.
        mController.activityCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is told of resume and pause in step with the fragment's lifecycle, in
        // addition to the hint changes it receives from setUserVisibleHint.
        mController.resume();

    }

    @Override
    public void onPause() {
        super.onPause();
        mController.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels only requests tagged with TAG; requests with another tag, and sends still
        // waiting on a caller's Handler, are not affected.
        KApplication.getApplication().queue.cancelAll(TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mController.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void setWaitingShowToUser(boolean waitingShowToUser) {
        // The waiting flag lives only in the controller; the fragment keeps no copy.
        mController.setWaitingShowToUser(waitingShowToUser);
    }

    @Override
    public boolean isWaitingShowToUser() {
        return mController.isWaitingShowToUser();
    }

    @Override
    public boolean isVisibleToUser() {
        return mController.isVisibleToUser();
    }

    @Override
    public void callSuperSetUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {

    }

    public void doRequest(KBaseRequest request) {
        request.setTag(this.getClass().getName());
        // If the application or its queue is unavailable, the request is dropped and no listener
        // is called.
        if (KApplication.getApplication() != null && KApplication.getApplication().queue != null) {
            KApplication.getApplication().queue.add(request);
        }
    }

    /**
     * 使用封装的request
     * @param request
     */
    public void doRequest(String tag, KBaseRequest request) {
        // Any tag may be used, but onDestroy cancels only TAG, so other tags need
        // cancelAllRequest.
        request.setTag(tag);
        if (KApplication.getApplication() != null && KApplication.getApplication().queue != null) {
            KApplication.getApplication().queue.add(request);
        }
    }

    /**
     *
     * @param needAuth 是否需要验证
     * @param model
     * @param callback
     */
    public void doRequest(boolean needAuth, BaseModelKQL model, KBaseDataListener<BaseModelKQL> callback) {
        // Goes through the VolleyNetwork singleton with the auth flag and class name instead of
        // adding to the application queue directly.
        VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, callback);
    }

    public void doRequest(boolean needAuth, BaseModelKQL model, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
        VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
    }

    public void doRequest(boolean needAuth, BaseModelTransport model, KBaseDataListener<BaseModelTransport> listener) {
        VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
    }

    public void doRequest(boolean needAuth, BaseModelTransport model, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
        VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
    }

    public void doRequest(final boolean needAuth, final BaseModelKQL model, final KBaseDataListener<BaseModelKQL> listener, int delay, Handler handler) {
        // The fragment has no Handler of its own, so for a positive delay the handler passed in
        // must be non-null, and the caller must remove pending posts because onDestroy does not.
        // Example: a delay of 300 sends about 300 ms later on that handler's thread; a delay of 0
        // or less sends at once.
        if(delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
                }
            }, delay);
        } else {
            VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
        }
    }

    public void doRequest(final boolean needAuth, final BaseModelKQL model, final Response.Listener<BaseModelKQL> listener, final Response.ErrorListener errorListener, int delay, Handler handler) {
        if(delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
                }
            }, delay);
        } else {
            VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
        }
    }

    public void doRequest(final boolean needAuth, final BaseModelTransport model, final KBaseDataListener<BaseModelTransport> listener, int delay, Handler handler) {
        if(delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
                }
            }, delay);
        } else {
            VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
        }
    }

    public void doRequest(final boolean needAuth, final BaseModelTransport model, final Response.Listener<BaseModelTransport> listener, final Response.ErrorListener errorListener, int delay, Handler handler) {
        if(delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
                }
            }, delay);
        } else {
            VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
        }
    }


    /**
     * Cancels queued requests with exactly this tag, for example one given to doRequest(String,
     * KBaseRequest).
     */
    public void cancelAllRequest(String tag) {
        KApplication.getApplication().queue.cancelAll(tag);
    }

    public void showToast(String text, int duration) {
        // Nothing is shown when the fragment is detached or its host is not a
        // BaseFragmentActivity; otherwise the call is delegated to the host.
        if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)getActivity()).showToast(text, duration);
        }
    }

    public void showToast(View view, int duration) {
        if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)getActivity()).showToast(view, duration);
        }
    }

    /**
     * Uses the same guard as showToast: without a BaseFragmentActivity host the call does nothing.
     */
    public void cancelToast() {
        if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)getActivity()).cancelToast();
        }
    }

    protected IntentFilter generateFilter(String ... actions) {
        IntentFilter filter = new IntentFilter();
        // A null or empty actions array gives a filter with no actions, which matches no
        // broadcast.
        if(actions != null && actions.length > 0) {
            for(String action : actions) {
                filter.addAction(action);
            }
        }
        return filter;
    }

}
