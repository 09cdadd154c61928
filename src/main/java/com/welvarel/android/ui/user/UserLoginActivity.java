/*
 * Lets a user log in with a mobile number and password, request an SMS code that has a 60-second
 * resend countdown, or log in through WeChat, Weibo or QQ. Password login goes to
 * UserManager.login. The activity registers a UserLoginReceiver for the login action, passing
 * itself as the listener whose onLoginSuccess and onLoginFailed react to the result. Third-party
 * logins start through ThirdpartyAuthManager and report back to onSuccess and onFail with a
 * platform tag. Activity results are routed to the register case, the Tencent SDK or the SSO
 * handler. Each success path sets RESULT_CODE_OK and finishes; the countdown runnable reposts
 * itself on mHandler until onDestroy removes it.
 */
package com.welvarel.android.ui.user;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.cotroller.user.UserLoginReceiver;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;
import com.tencent.tauth.Tencent;

import java.util.Locale;

public class UserLoginActivity extends BaseActivity implements UserLoginReceiver.UserLoginListener, UserManager.Listener{

    /**
     * User Login success
     */
    public static final int RESULT_CODE_OK = 0x01;
    /**
     * Matched in onActivityResult: a result with this request code and RESULT_CODE_OK makes this
     * screen finish with the same result.
     */
    private static final int REQUEST_CODE_REGISTER = 0x63;

    private AnimationDrawable           loadingDrawable;

    private EditText                    mMobileEdit;
    private EditText                    mPasswordEdit;
    private Button                      mLoginBtn;
    private View                        mTPLWexin;
    private View                        mTPLWeibo;
    private View                        mTPLQQ;
    private UserLoginReceiver           mReceiver;
    private RelativeLayout              mLoadingContent;
    private TextView                    mCodeSendBtn;
    private TextView                    mRegisterBtn;

    /**
     * Seconds left before another SMS code may be requested; zero lets the countdown restore and
     * re-enable the send button.
     */
    private int                         mCountDownTime = 0;
    /**
     * Created in onCreate and set to null in onDestroy after the pending countdown callback is
     * removed from it.
     */
    private static Handler              mHandler;
    /**
     * A single runnable reused for every tick, so one removeCallbacks call in onDestroy cancels
     * whichever tick is pending.
     */
    private CountDownThread             mSendThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        initView();
        initData();
        initListener();
        // Created after initListener, but only used once an SMS request succeeds, so it exists by
        // the time a countdown starts.
        mHandler = new Handler();
        mSendThread = new CountDownThread();

        mReceiver = new UserLoginReceiver(this);
        // Unregistered in onDestroy with the same receiver object.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,  generateFilter("ACTION_USER_LOGIN"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears the spinner when the user comes back from a third-party login app or another
        // screen, whether or not the login finished.
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed before the handler reference is dropped, so no tick runs after
        // the activity is destroyed.
        mHandler.removeCallbacks(mSendThread);
        mHandler = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void initView() {
        mMobileEdit = (EditText) findViewById(R.id.user_login_mobile);
        mPasswordEdit = (EditText) findViewById(R.id.user_login_password);
        mLoginBtn = (Button) findViewById(R.id.user_login_confirm_button);
        mRegisterBtn = (TextView) findViewById(R.id.user_register_button);
        mCodeSendBtn = (TextView) findViewById(R.id.user_sms_login_code);
        mTPLWexin = findViewById(R.id.user_login_tpl_weixin);
        mTPLWeibo = findViewById(R.id.user_login_tpl_weibo);
        mTPLQQ = findViewById(R.id.user_login_tpl_qq);
        mLoadingContent = (RelativeLayout) findViewById(R.id.loading_content);

        //loading
        ImageView img = (ImageView) findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(UserLoginActivity.this);
        img.setBackgroundDrawable(loadingDrawable);
        // Resets the animation to its first frame; start and stop are left to showLoading and
        // dismissLoading.
        loadingDrawable.setVisible(true, true);

        mLoadingContent.setVisibility(View.GONE);
    }

    private void initData() {
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddenKeyBoard();
                finish();
            }
        });

        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Enter action on the password field logs in: either the custom login action
                // id or IME_NULL, which the framework reports for a hardware Enter key.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserLoginActivity.this, UserResetPasswdActivity.class));
            }
        });
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserLoginActivity.this, UserRegisterActivity.class));
            }
        });
        mCodeSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = mMobileEdit.getText().toString();

                // Only emptiness and digits are checked before a code request; the length rule of
                // isPhoneValid is not applied on this path.
                if (TextUtils.isEmpty(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile));
                } else if (!TextUtils.isDigitsOnly(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile_invalidate));
                } else {
                    // The button is disabled before the request so a second request cannot start.
                    // onFail re-enables it, while onSuccess leaves it disabled until the countdown
                    // ends.
                    mCodeSendBtn.setClickable(false);
                    mCodeSendBtn.setEnabled(false);
                    doRequest(UserManager.getInstance()
                        .getSmsCodeRequest(mobile, "0", new UserManager.UserActionListener() {

                            @Override
                            public void onSuccess(int tag, Object entity) {
                                showToast(getString(R.string.toast_sms_send_success), Toast.LENGTH_SHORT);
                                // Worked example: 60 gives the label 59 at once, then 58 down to 0
                                // one second apart. The next run, about 60 seconds after the
                                // first, restores the label and enables the button.
                                mCountDownTime = 60;
                                startCountDownCode();
                            }

                            @Override
                            public void onFail(int tag, int errCode, String msg) {
                                showToast(msg, Toast.LENGTH_SHORT);
                                resetSendCode();
                            }
                        })
                    );

                }
            }
        });

        mTPLWexin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner stays up until onSuccess, onFail or onRestart dismisses it.
                showLoading();
                ThirdpartyAuthManager.startWeixinLogin(UserLoginActivity.this, UserLoginActivity.this);
            }
        });

        mTPLWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                ThirdpartyAuthManager.startWeiboLogin(UserLoginActivity.this, UserLoginActivity.this);
            }
        });

        mTPLQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                ThirdpartyAuthManager.startQQLogin(UserLoginActivity.this, UserLoginActivity.this);
            }
        });
    }

    /**
     * Validates both fields and calls UserManager.login only when neither has an error. An empty
     * password is not flagged here, because the password check runs only on a non-empty value.
     */
    private void attemptLogin() {
        // Reset errors.
        mMobileEdit.setError(null);
        mPasswordEdit.setError(null);

        // Store values at the time of the login attempt.
        String mobile = mMobileEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordEdit.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordEdit;
            cancel = true;
        }

        // Check for a valid phone number.
        if (TextUtils.isEmpty(mobile)) {
            // The mobile check runs after the password check, so when both fields fail, focusView
            // ends on the mobile field.
            mMobileEdit.setError(getString(R.string.error_field_required));
            focusView = mMobileEdit;
            cancel = true;
        } else if (!isPhoneValid(mobile)) {
            mMobileEdit.setError(getString(R.string.error_invalid_phone));
            focusView = mMobileEdit;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // No spinner is shown and nothing waits here; the registered receiver's listener
            // methods handle the outcome.
            UserManager.getInstance().login(mobile, password);

        }

    }

    private boolean isPhoneValid(String mobile) {
        // Only the length is checked: "1234" passes and "123" fails, and letters are not rejected.
        return mobile.length() >= 4;

    }

    private boolean isPasswordValid(String password) {
        // Six or more characters pass; "abcde" fails.
        return password.length() >= 6;
    }

    private void startCountDownCode() {
        // Posts with no delay, so the first tick runs right away and already shows one second less
        // than the start value.
        mHandler.post(mSendThread);
    }

    /**
     * Used only after a failed request, when no countdown was started, so the button label never
     * changed.
     */
    private void resetSendCode() {
        mCountDownTime = 0;
        mCodeSendBtn.setEnabled(true);
        mCodeSendBtn.setClickable(true);
    }

    /**
     * Runs on mHandler, which was created on the main thread in onCreate, so it can update the
     * button directly. It reposts itself every 1000 ms while mCountDownTime is above zero.
     */
    private class CountDownThread implements Runnable {

        @Override
        public void run() {
            if (mCountDownTime > 0) {
                mCountDownTime--;
                // Formats the resend label with the remaining seconds, using the device locale for
                // the number.
                mCodeSendBtn.setText(String.format(Locale.getDefault(), getString(R.string.label_code_resend), mCountDownTime));
                mHandler.postDelayed(mSendThread, 1000);
            } else {
                mCodeSendBtn.setText(getString(R.string.user_register_send_code));
                mCodeSendBtn.setEnabled(true);
                mCodeSendBtn.setClickable(true);
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_REGISTER:
                if (resultCode == RESULT_CODE_OK) {
                    setResult(RESULT_CODE_OK);
                    hiddenKeyBoard();
                    finish();
                }
                break;
            // QQ login request
            case 11101:
                // The Tencent SDK parses the returned data and reports to the listener held by
                // ThirdpartyAuthManager, which in turn drives onSuccess or onFail here.
                Tencent.onActivityResultData(requestCode, resultCode, data,
                    ThirdpartyAuthManager.mTencentListener);
                break;
            default:
                // Every other request code goes to the SSO handler kept by ThirdpartyAuthManager,
                // but only when one has been set.
                if (ThirdpartyAuthManager.ssoHandler != null) {
                    ThirdpartyAuthManager.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onLoginSuccess() {
        Toast.makeText(this, R.string.toast_login_success, Toast.LENGTH_SHORT).show();
        // Lets a caller that started this screen for a result tell that the login succeeded.
        setResult(RESULT_CODE_OK);
        hiddenKeyBoard();
        finish();
    }

    @Override
    public void onLoginFailed(int code, String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showLoading() {
        // Both fields are set in initView; a call before that does nothing instead of failing.
        if (mLoadingContent != null && loadingDrawable != null) {
            loadingDrawable.start();
            mLoadingContent.setVisibility(View.VISIBLE);
        }
    }

    public void dismissLoading() {
        if (mLoadingContent != null && loadingDrawable != null) {
            loadingDrawable.stop();
            mLoadingContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(int tag) {
        Loger.w("UserLoginActivity.onSuccess()");
        dismissLoading();
        // 101: Weibo, 102: Weixin, 103: QQ login
        switch (tag) {
            case 101:
            case 102:
            case 103:
                mLoadingContent.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.toast_login_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CODE_OK);
                hiddenKeyBoard();
                finish();

                break;
            default:
                break;

        }
    }

    @Override
    public void onFail(int errCode, int tag) {
        // -1 means no message: an unknown tag keeps it and no toast is shown.
        int errId = -1;
        dismissLoading();
        switch (tag) {
            case 101:
                errId = R.string.error_weibo_fail;
                break;
            case 102:
                // Only the Weixin tag looks at errCode, to tell a missing app apart from other
                // Weixin failures.
                switch (errCode) {
                    // Weixin app not installed
                    case -9993:
                        errId = R.string.error_no_weixin;
                        break;
                    default:
                        errId = R.string.error_weixin_fail;
                        break;
                }

                break;
            case 103:
                errId = R.string.error_qq_fail;
                break;
            default:
                break;
        }
        if (errId != -1) {
            Toast.makeText(this, errId, Toast.LENGTH_SHORT).show();
        }
    }

    private void hiddenKeyBoard() {
        // peekDecorView returns null when the window has no decor view yet; in that case there is
        // no keyboard to hide.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger
                .hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

}
