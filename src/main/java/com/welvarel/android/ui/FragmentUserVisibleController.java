package com.welvarel.android.ui;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Tells a fragment when it is really visible to the user: resumed, its user-visible hint set,
 * and its parent fragment (for pages nested in a pager fragment) visible too. A change of the
 * hint is reported only once the fragment is resumed, so never before its view exists; a parent's
 * change is passed on to its child pages.
 */
public class FragmentUserVisibleController {

    public interface UserVisibleCallback {
        void setWaitingShowToUser(boolean waitingShowToUser);

        boolean isWaitingShowToUser();

        boolean isVisibleToUser();

        void callSuperSetUserVisibleHint(boolean isVisibleToUser);

        void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause);
    }

    private Fragment mFragment;
    private UserVisibleCallback mCallback;
    private boolean mWaitingShowToUser;

    public FragmentUserVisibleController(Fragment fragment, UserVisibleCallback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    public void activityCreated() {
        // A page whose hint is set while its parent is hidden waits for the parent to show.
        mWaitingShowToUser = mFragment.getUserVisibleHint() && !isParentVisible();
    }

    public void resume() {
        if (isShown()) {
            mCallback.onVisibleToUserChanged(true, true);
        }
    }

    public void pause() {
        if (isShown()) {
            mCallback.onVisibleToUserChanged(false, true);
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (!mFragment.isResumed()) {
            return;
        }
        if (isParentVisible()) {
            mCallback.onVisibleToUserChanged(isVisibleToUser, false);
        }
        List<Fragment> children = mFragment.getChildFragmentManager().getFragments();
        for (Fragment child : children) {
            if (child instanceof UserVisibleCallback && child.isResumed() && child.getUserVisibleHint()) {
                ((UserVisibleCallback) child).setWaitingShowToUser(!isVisibleToUser);
                ((UserVisibleCallback) child).onVisibleToUserChanged(isVisibleToUser, false);
            }
        }
    }

    public void setWaitingShowToUser(boolean waitingShowToUser) {
        mWaitingShowToUser = waitingShowToUser;
    }

    public boolean isWaitingShowToUser() {
        return mWaitingShowToUser;
    }

    public boolean isVisibleToUser() {
        return mFragment.isResumed() && isShown();
    }

    private boolean isShown() {
        return mFragment.getUserVisibleHint() && isParentVisible();
    }

    private boolean isParentVisible() {
        Fragment parent = mFragment.getParentFragment();
        return !(parent instanceof UserVisibleCallback) || ((UserVisibleCallback) parent).isVisibleToUser();
    }
}
