/*
 * Binds a mobile number to the current account using an SMS code. The send-code button validates
 * the number, disables itself and requests a code; on success a Runnable posted to mHandler counts
 * mCountDownTime down once per second on the button label and re-enables the button at zero. The
 * bind button sends the number with the typed code, and a successful bind returns result -100 to
 * the caller and closes.
 */
package com.welvarel.android.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.user.UserManager;

import java.util.Locale;

public class UserBindActivity extends BaseActivity implements UserManager.UserActionListener {


    private EditText mMobileEdit;
    private EditText mCodeEdit;
    private TextView mSendCode;
    private ImageView mProgressView;
    private Button mBindBtn;
    private TextView mTPLWexin;
    private TextView mTPLWeibo;
    private TextView mTPLQQ;
    /**
     * Seconds left before another code may be requested; 0 means no countdown is running.
     */
    private int mCountDownTime = 0;
    private static Handler mHandler;
    private CountDownThread mSendThread;
    private int mRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bind);

        initView();
        initListener();

        // Both must exist before startCountDownCode posts the runnable, which only happens after a
        // send-code success.
        mHandler = new Handler();
        mSendThread = new CountDownThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown steps are removed before the handler is cleared, so no step runs after
        // destruction.
        mHandler.removeCallbacks(mSendThread);
        mHandler = null;
    }

    private void initView() {
        mMobileEdit = (EditText) findViewById(R.id.user_register_mobile);
        mCodeEdit = (EditText) findViewById(R.id.user_register_code);
        mSendCode = (TextView) findViewById(R.id.user_register_send_code);
        mProgressView = (ImageView) findViewById(R.id.loading_progress);
        mProgressView.setVisibility(View.GONE);
        mBindBtn = (Button) findViewById(R.id.user_register_confirm_button);
        mTPLWexin = (TextView) findViewById(R.id.user_register_tpl_weixin);
        mTPLWeibo = (TextView) findViewById(R.id.user_register_tpl_weibo);
        mTPLQQ = (TextView) findViewById(R.id.user_register_tpl_qq);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mMobileEdit.getText().toString();
                // The number must be non-empty and all digits before a code is requested.
                if (TextUtils.isEmpty(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile));
                } else if (!TextUtils.isDigitsOnly(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile_invalidate));
                } else {
                    // Disabled while the request is in flight so repeat taps cannot ask for more
                    // codes; onFail re-enables it.
                    mSendCode.setClickable(false);
                    mSendCode.setEnabled(false);
                    doRequest(UserManager.getInstance().getSmsCodeRequest(mobile, "-1", new UserManager.UserActionListener() {
                        @Override
                        public void onSuccess(int tag, Object entity) {
                            showToast(getString(R.string.toast_sms_send_success), Toast.LENGTH_SHORT);
                            // Example: starting at 60, the first step shows 59 at once and each
                            // later step one less, 0 appears after 59 seconds, and the step a
                            // second later restores the label and re-enables the button.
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
        mBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptBind();
            }
        });
    }

    private void startCountDownCode() {
        mHandler.post(mSendThread);
    }

    private void resetSendCode() {
        // Zeroing the count means a pending countdown step would take the restore branch.
        mCountDownTime = 0;
        mSendCode.setEnabled(true);
        mSendCode.setClickable(true);
    }

    private void attemptBind() {
        // Errors from a previous attempt are cleared before validating again.
        mMobileEdit.setError(null);
        mCodeEdit.setError(null);
        View focusView = null;
        boolean doRequest = true;

        String mobile = mMobileEdit.getText().toString();
        String code = mCodeEdit.getText().toString();
        // Only the number's length is checked; fewer than 4 characters sets the error and focuses
        // the field instead of sending.
        if (isMobileValid(mobile)) {
            mMobileEdit.setError(getString(R.string.error_invalid_phone));
            focusView = mMobileEdit;
            doRequest = false;
        }

        if (doRequest) {
            // The typed SMS code is sent as is, and the result comes back to this activity through
            // onSuccess or onFail.
            doRequest(UserManager.getInstance().getBindRequest(mobile, "", "", code, this));
        } else if (focusView != null) {
            focusView.requestFocus();
        }
    }

    // Returns true when the number is too short, i.e. invalid.
    private boolean isMobileValid(String mobile) {
        return mobile.length() < 4;
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }


    @Override
    public void onSuccess(int tag, Object entity) {
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.toast_bind_mobile_success, Toast.LENGTH_SHORT).show();
        // -100 is the result ChangePasswordActivity waits for to re-run its password state check.
        setResult(-100);
        finish();
    }

    @Override
    public void onFail(int tag, int errCode, String msg) {
        // On failure the screen stays open so the user can try again.
        mProgressView.setVisibility(View.GONE);
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * One countdown step: while time remains it decrements, shows the remaining seconds and
     * reposts itself 1000 ms later; at zero it restores the send label and enables the button.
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
}
