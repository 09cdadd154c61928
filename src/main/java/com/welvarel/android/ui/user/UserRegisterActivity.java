/*
 * Collects a mobile number, SMS code and password, then submits a registration through
 * UserManager. The activity is its own UserActionListener, so the result comes back to its
 * onSuccess and onFail. Tapping the send-code label checks the number, disables the label and
 * requests an SMS code. When that request succeeds, a 60-second countdown starts: a Runnable on a
 * Handler created in onCreate reposts itself every second, relabels the control each tick and
 * re-enables it at zero. The register button or the password field's editor action runs
 * attemptRegister, which checks the input locally before sending. onDestroy removes pending ticks
 * before it drops the Handler.
 */
package com.welvarel.android.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.ui.common.CommonWebActivity;

import java.util.Locale;

public class UserRegisterActivity extends BaseActivity implements UserManager.UserActionListener {
    private static final String EULA_URL = "http://app.example/eula.html";
    /**
     * Created in onCreate and set to null in onDestroy; each CountDownThread tick uses it to
     * repost itself, so queued ticks have to be removed before it is cleared.
     */
    private static Handler mHandler;
    private CountDownThread mSendThread;
    private EditText mMobileEdit;
    private EditText mCodeEdit;
    private EditText mPasswordEdit;
    private TextView mSendCode;
    private Button mRegisterBtn;
    private ImageView mProgressView;
    /**
     * Seconds left before another code can be requested; set to 60 when a code is sent and lowered
     * by one per tick until it reaches zero.
     */
    private int mCountDownTime = 0;
    private TextView mTPLWexin;
    private TextView mTPLWeibo;
    private TextView mTPLQQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        initView();
        initListener();

        mHandler = new Handler();
        mSendThread = new CountDownThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the queued tick first means no run() reaches the Handler after it has been
        // nulled on the next line.
        mHandler.removeCallbacks(mSendThread);
        mHandler = null;
    }

    private void initView() {
        mMobileEdit = (EditText) findViewById(R.id.user_register_mobile);
        mCodeEdit = (EditText) findViewById(R.id.user_register_code);
        mPasswordEdit = (EditText) findViewById(R.id.user_register_password);

        mSendCode = (TextView) findViewById(R.id.user_register_send_code);

        mProgressView = (ImageView) findViewById(R.id.loading_progress);
        mProgressView.setVisibility(View.GONE);

        mRegisterBtn = (Button) findViewById(R.id.user_register_confirm_button);
        mTPLWexin = (TextView)findViewById(R.id.user_register_tpl_weixin);
        mTPLWeibo = (TextView)findViewById(R.id.user_register_tpl_weibo);
        mTPLQQ = (TextView)findViewById(R.id.user_register_tpl_qq);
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
                // The custom login action id, or IME_NULL from a hardware Enter, submits the form;
                // returning true consumes the event, and any other action keeps its default
                // handling.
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
                // Only empty and non-digit numbers are rejected here, with an inline error; any
                // digits-only string of any length goes to the server.
                if (TextUtils.isEmpty(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile));
                } else if (!TextUtils.isDigitsOnly(mobile)) {
                    mMobileEdit.setError(getString(R.string.error_register_mobile_invalidate));
                } else {
                    // The label is disabled before the request, so repeated taps cannot send more
                    // SMS requests while one is pending. Success keeps it disabled until the
                    // countdown ends, and failure re-enables it through resetSendCode.
                    mSendCode.setClickable(false);
                    mSendCode.setEnabled(false);
                    doRequest(UserManager.getInstance().getSmsCodeRequest(mobile, "-1", new UserManager.UserActionListener() {

                        @Override
                        public void onSuccess(int tag, Object entity) {
                            showToast(getString(R.string.toast_sms_send_success), Toast.LENGTH_SHORT);

                            // The first tick runs at once and shows 59, then 58 and so on down to
                            // 0; one second after showing 0, the original label comes back and the
                            // control is enabled again.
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

        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
        
        mTPLWexin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            }
        });
        mTPLWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            }
        });
        mTPLQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            }
        });
        findViewById(R.id.eula_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CommonWebActivity.gotoCommonWebActivity(UserRegisterActivity.this,EULA_URL);
            }
        });
    }

    /**
     * Each run is one tick. While time remains, it decrements the count, formats the remaining
     * seconds into label_code_resend and reposts itself one second later. At zero it restores the
     * send-code text and re-enables the control, which ends the chain.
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
     * Clears the countdown and re-enables the label without changing its text, so after a failed
     * SMS request the user can retry at once.
     */
    private void resetSendCode() {
        mCountDownTime = 0;
        mSendCode.setEnabled(true);
        mSendCode.setClickable(true);
    }

    /**
     * Validates mobile and password, then either sends the registration, with an empty string as
     * the third argument, or focuses a failing field; the SMS code is read but not checked here.
     * The password check runs second, so when both fail the focus lands on the password field.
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

        // isMobileValid returns true when the number is too short
        if (isMobileValid(mobile)) {
            mMobileEdit.setError(getString(R.string.error_invalid_phone));
            focusView = mMobileEdit;
            doRequest = false;
        }

        if (!isPasswordValid(password)) {
            mPasswordEdit.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordEdit;
            doRequest = false;
        }

        if (doRequest) {
            // Because this activity is the listener, the outcome arrives in onSuccess or onFail
            // below.
            doRequest(UserManager.getInstance().getRegisterRequest(mobile, password, "", code, this));
        } else if (focusView != null) {
            focusView.requestFocus();
        }
    }

    private boolean isMobileValid(String username) {
        return username.length() < 4;
    }

    private boolean isPasswordValid(String password) {
        // At least six characters: "abcde" fails and "abcdef" passes.
        return password.length() >= 6;
    }

    @Override
    public void onSuccess(int tag, Object entity) {
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.toast_register_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onFail(int tag, int errCode, String msg) {
        mProgressView.setVisibility(View.GONE);
        showToast(msg, Toast.LENGTH_SHORT);
    }
}
