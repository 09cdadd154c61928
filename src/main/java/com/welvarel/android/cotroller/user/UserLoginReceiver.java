/*
 * Turns a login broadcast into a callback on the listener given at construction, and does nothing
 * when that listener is null. The boolean success extra chooses between onLoginSuccess and
 * onLoginFailed, and a missing extra counts as failure. An empty or absent failure message is
 * replaced by a generic string resource.
 */
package com.welvarel.android.cotroller.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvarel.android.R;
import com.welvarel.android.utils.Loger;

public class UserLoginReceiver extends BroadcastReceiver {

    private UserLoginListener mListener;

    public UserLoginReceiver(UserLoginListener listener){
        mListener=listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Loger.w("UserLoginReceiver.onReceive().action: " + intent.getAction());
        boolean success=intent.getBooleanExtra(UserManager.IK_LOGIN_SUCCESS,false);
        if (mListener!=null&&success)
           mListener.onLoginSuccess();
        else if(mListener!=null&&!success){
           // The code falls back to -1 when the sender put no failure code.
           int code = intent.getIntExtra(UserManager.IK_LOGIN_FAILED_CODE, -1);
            String msg = intent.getStringExtra(UserManager.IK_LOGIN_FAILED_MSG);
            if(msg==null||msg.equals("")){
                msg= context.getString(R.string.error_login_common);
            }
            mListener.onLoginFailed(code,msg);
        }
    }

    public interface UserLoginListener {

        public void onLoginSuccess();

        public void onLoginFailed(int code,String failureMsg);
    }
}
