/*
 * Resets a password from a mobile number, SMS code and new password, and treats a successful reset
 * as a login. The send-code flow works as in registration: check the number, disable the label,
 * request a code, then run a 60-second countdown with CountDownThread reposted every second on a
 * Handler. attemptRegister checks the lengths of the mobile number and password, then calls
 * UserManager.resetPassword with an inline NetClient listener. That listener parses the JSON
 * reply, stores the returned uid and ukey in the local UserBaseModel, broadcasts ACTION_USER_LOGIN
 * locally and closes the activity. onDestroy removes pending ticks before it drops the Handler.
 */
package com.welvarel.android.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBaseModel;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResetPasswdActivity extends BaseActivity {
    /**
     * Set in onCreate and nulled in onDestroy; CountDownThread reposts through it, so pending
     * ticks are removed first.
     */
    private static Handler mHandler;
    private CountDownThread mSendThread;
    private EditText mMobileEdit;
    private EditText mCodeEdit;
    private EditText mPasswordEdit;
    private TextView mSendCode;
    private Button mResetBtn;
    private ImageView mProgressView;
    /**
     * Remaining seconds of the resend lock: 60 after a successful SMS request, counted down to
     * zero by CountDownThread.
     */
    private int mCountDownTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initView();
        initListener();

        mHandler = new Handler();
        mSendThread = new CountDownThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mSendThread);
        mHandler = null;
    }

    private void initView() {
        mMobileEdit = (EditText) findViewById(R.id.user_reset_mobile);
        mCodeEdit = (EditText) findViewById(R.id.user_reset_code);
        mPasswordEdit = (EditText) findViewById(R.id.user_reset_password);

        mSendCode = (TextView) findViewById(R.id.user_reset_send_code);

        // Its visibility is left as the layout sets it; both reply handlers in attemptRegister
        // hide it when the request ends.
        mProgressView = (ImageView) findViewById(R.id.loading_progress);
        mResetBtn = (Button) findViewById(R.id.user_reset_confirm_button);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        mSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mMobileEdit.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile));
                } else if (!TextUtils.isDigitsOnly(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile_invalidate));
                } else {
                    mSendCode.setClickable(false);
                    mSendCode.setEnabled(false);
                    // This is the same request the registration screen makes, apart from the
                    // second argument passed to getSmsCodeRequest.
                    doRequest(UserManager.getInstance().getSmsCodeRequest(mobile, "1", new UserManager.UserActionListener() {

                        @Override
                        public void onSuccess(int tag, Object entity) {
                            showToast(getString(R.string.toast_sms_send_success), Toast.LENGTH_SHORT);
                            
                            // The first tick runs at once and shows 59. The label counts down to 0
                            // and returns to its normal text one second later.
                            mCountDownTime = 60;
                            startCountDownCode();
                        }

                        @Override
                        public void onFail(int tag, int errCode, String msg) {
                            showToast(msg, Toast.LENGTH_SHORT);
                            resetSendCode();
                        }
                    }));
                }
            }
        });

        mResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    /**
     * Each run is one tick. While time remains, it decrements the count, shows the remaining
     * seconds and reposts itself after 1000 ms. At zero it restores the send-code text and
     * re-enables the control, which stops the reposting.
     */
    private class CountDownThread implements Runnable {
        @Override
        public void run() {
            if (mCountDownTime > 0) {
                mCountDownTime--;
                mSendCode.setText(String.format(Locale.getDefault(), getString(R.string.label_code_resend), mCountDownTime));
                mHandler.postDelayed(mSendThread, 1000);
            } else {
                mSendCode.setText(getString(R.string.user_register_send_code));
                mSendCode.setEnabled(true);
                mSendCode.setClickable(true);
            }
        }
    }

    private void startCountDownCode() {
        mHandler.post(mSendThread);
    }

    /**
     * Re-enables the label at once after a failed SMS request and leaves its current text
     * unchanged.
     */
    private void resetSendCode() {
        mCountDownTime = 0;
        mSendCode.setEnabled(true);
        mSendCode.setClickable(true);
    }

    /**
     * Despite its name, this validates the reset form and sends the password reset. A short mobile
     * number gets focus but no error text. Because the password check comes second, the password
     * field takes focus when both checks fail.
     */
    private void attemptRegister() {
        // Reset errors.
        mMobileEdit.setError(null);
        mPasswordEdit.setError(null);
        mCodeEdit.setError(null);

        boolean doRequest = true;
        View focusView = null;
        String mobile = mMobileEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();
        String code = mCodeEdit.getText().toString();

        // Numbers of five or more characters pass: "1234" is rejected and only focused, while
        // "12345" is accepted.
        if (!isMobileValid(mobile)) {
            focusView = mMobileEdit;
            doRequest = false;
        }

        if (!isPasswordValid(password)) {
            mPasswordEdit.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordEdit;
            doRequest = false;
        }

        if (doRequest) {
            // The reply is handled in the String-based onSuccess or onFailed below, and both hide
            // the progress view when they finish.
            UserManager.getInstance().resetPassword(mobile, code, password,
                    new NetClient.NetResponseListener() {
                @Override
                public void onSuccess(String cachekey, String reqtag, String uri, Map<String, String> params, String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // A missing or non-integer code reads as -1, so only an explicit 0 counts
                        // as success.
                        if (object.optInt("code", -1) == 0) {
                            UserBaseModel userModel = UserBaseModel.getLocalUserInfo();
                            // getJSONObject throws when "data" is missing or is not an object;
                            // such a reply goes to the catch below, and the user model is not
                            // persisted.
                            JSONObject data = object.getJSONObject("data");
                            if(data != null) {
                                // optString returns an empty string when uid or ukey is absent, so
                                // the model may be saved with empty values.
                                userModel.id = data.optString("uid");
                                userModel.token = data.optString("ukey");
                            }
                            userModel.persist();
                            // Components registered on the application's LocalBroadcastManager for
                            // ACTION_USER_LOGIN are told that a login happened, with
                            // IK_LOGIN_SUCCESS set to true.
                            Intent intentUser = new Intent("ACTION_USER_LOGIN");
                            intentUser.putExtra("IK_LOGIN_SUCCESS", true);
                            LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(intentUser);
                            Toast.makeText(UserResetPasswdActivity.this, R.string.toast_reset_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // A fixed fallback text, replaced by the server's msg when that field
                            // is non-empty.
                            String msg = "重置失败，请稍后重试";
                            if(!TextUtils.isEmpty(object.optString("msg", ""))) {
                                msg = object.optString("msg", "");
                            }
                            showToast(msg, Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        showToast("重置失败，请稍后重试", Toast.LENGTH_SHORT);
                    }
                    // Runs after the success, error and parse-failure paths alike, because
                    // finish() above does not end this method early.
                    mProgressView.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String cachekey, String reqtag, String uri, Map<String, String> params, int errorno, String msg) {
                    // Transport failures show a fixed busy message and do not use the error number
                    // or the msg passed in.
                    showToast("服务器繁忙，请稍后进行操作", Toast.LENGTH_SHORT);
                    mProgressView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(Map<String, String> mapcachekey, String reqtag, Map<String, String> mapUrl, Map<String, String> mapParams, Map<String, String> mapData) {
                }

                @Override
                public void onFailed(Map<String, String> mapcachekey, String reqtag, Map<String, String> mapurl, Map<String, String> mapParams, int errCode, String msg) {
                }
            });
        } else if (focusView != null) {
            focusView.requestFocus();
        }
    }

    private boolean isMobileValid(String username) {
        // Strictly more than four characters counts as valid: length 4 fails and length 5 passes.
        return username.length() > 4;
    }

    private boolean isPasswordValid(String password) {
        // At least six characters: "abcde" is rejected with an error, and "abcdef" passes.
        return password.length() >= 6;
    }
}
