/*
 * Changes the logged-in user's password after first asking the server whether an old password
 * exists. checkPwdState enables the submit button only once the server answers, and its code
 * decides whether the old-password field shows, whether the user must log in, or whether a mobile
 * number must first be bound through UserBindActivity. mHasOldPwd, set by that check, drives both
 * checkInput and which old password is sent. A successful change stores the returned uid and key
 * as the local user's id and token, then closes the screen.
 */
package com.welvarel.android.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBaseModel;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Matched in onActivityResult against the bind screen's result; UserBindActivity sets result
     * -100 on success.
     */
    public static final int BIND_REQUEST_CODE = 0x222;
    private EditText mPasswordInput;
    private EditText mNewPasswordInput;
    private EditText mConfirmPasswordInput;
    private TextView mRePwdBtn;
    /**
     * Set false only when the state check returns code -15; then the old-password field is hidden,
     * skipped by checkInput and sent as an empty string.
     */
    private boolean mHasOldPwd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initView();
        initData();
        initListener();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful bind (-100) re-runs the state check; any other result, such as backing
        // out of binding, closes this screen too.
        if (requestCode == BIND_REQUEST_CODE && resultCode == -100) {
            checkPwdState();
        } else {
            finish();
        }
    }

    private void initView() {
        mPasswordInput = (EditText) findViewById(R.id.password_input_edit);
        mNewPasswordInput = (EditText) findViewById(R.id.new_password_input_edit);
        mConfirmPasswordInput = (EditText) findViewById(R.id.renew_password_input_edit);
        mRePwdBtn = (TextView) findViewById(R.id.user_repasswd_btn);
    }

    private void initData() {

        // Submit stays disabled until checkPwdState gets code 0 or -15, so nothing is sent before
        // the server has said whether the old password is needed.
        mRePwdBtn.setEnabled(false);
        mRePwdBtn.setClickable(false);
        checkPwdState();

    }

    private void initListener() {
        mRePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInput sets an error on the first bad field and returns false, so no request
                // is sent until every check passes.
                if (checkInput()) {
                    String oldPasswd = "";
                    if (mHasOldPwd) {
                        oldPasswd = mPasswordInput.getText().toString();
                    }
                    String newPasswd = mNewPasswordInput.getText().toString();
                    UserManager.getInstance().changePassword(oldPasswd, newPasswd, new NetClient.NetResponseListener() {
                        @Override
                        public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

                        }

                        @Override
                        public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int errCode, String errString) {

                        }

                        @Override
                        public void onSuccess(String cacheKey, String token, String uri, Map<String, String> params, String response) {

                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.optInt("code", -1);
                                // Code 0 means success; getJSONObject and getString throw if data,
                                // uid or ukey is missing, which lands in the catch and shows the
                                // failure toast.
                                if (code == 0) {
                                    JSONObject data = json.getJSONObject("data");
                                    String uid = data.getString("uid");
                                    String ukey = data.getString("ukey");
                                    // The stored id and token are replaced and persisted only when
                                    // both values are non-empty.
                                    if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ukey)) {
                                        UserBaseModel.getLocalUserInfo().id = uid;
                                        UserBaseModel.getLocalUserInfo().token = ukey;
                                        UserBaseModel.getLocalUserInfo().persist();
                                    }
                                    Toast.makeText(ChangePasswordActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    String msg = "修改失败，请稍后重试";
                                    // The server's msg is shown when present, otherwise the
                                    // default failure text.
                                    if (!TextUtils.isEmpty(json.optString("msg", ""))) {
                                        msg = json.optString("msg", "");
                                    }
                                    showToast(msg, Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                showToast("修改失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onFailed(String cacheKey, String token, String uri, Map<String, String> params, int code, String message) {
                            showToast("修改失败，请稍后重试", Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void checkPwdState() {
        UserManager.getInstance().checkUserPwdState(new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int errCode, String errString) {

            }

            @Override
            public void onSuccess(String cacheKey, String token, String uri, Map<String, String> params, String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.optInt("code", -1);
                    // Code 0: an old password exists, so its field shows and submit is enabled.
                    if (code == 0) {
                        mHasOldPwd = true;
                        mPasswordInput.setVisibility(View.VISIBLE);
                        mRePwdBtn.setEnabled(true);
                        mRePwdBtn.setClickable(true);
                    } else if (-11 == json.optInt("code", -1)) {
                        startActivity(new Intent(ChangePasswordActivity.this, UserLoginActivity.class));
                        finish();
                    } else if (-14 == json.optInt("code", -1)) {
                        // Code -14 shows a toast and opens UserBindActivity for a result, which
                        // returns to onActivityResult.
                        Toast.makeText(ChangePasswordActivity.this, R.string.third_not_change_pwd, Toast.LENGTH_SHORT).show();
                        startActivityForResult(new Intent(ChangePasswordActivity.this, UserBindActivity.class), BIND_REQUEST_CODE);
                    } else if (-15 == json.optInt("code", -1)) {
                        // Code -15: no old password is needed, so its field is hidden and submit
                        // enabled.
                        mHasOldPwd = false;
                        mPasswordInput.setVisibility(View.GONE);
                        mRePwdBtn.setEnabled(true);
                        mRePwdBtn.setClickable(true);
                    } else {
                        // Any other code, a parse failure or a network failure ends in
                        // requestError, which closes the screen.
                        requestError();
                    }
                } catch (JSONException e) {
                    requestError();
                }

            }

            @Override
            public void onFailed(String cacheKey, String token, String uri, Map<String, String> params, int code, String message) {
                requestError();
            }
        });
    }

    private void requestError() {
        // Every failed state check ends here with a toast and closes the screen.
        Toast.makeText(this, "服务器繁忙，请稍后进行操作", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: old password (only when
     * mHasOldPwd), then new, then confirmation, each for empty and for under 6 characters after
     * trimming, then equality. Length is judged on trimmed text but equality on raw text, so
     * "abc123 " and "abc123" both pass the length checks yet fail as different.
     */
    private boolean checkInput() {
        boolean result = false;
        if (mHasOldPwd && TextUtils.isEmpty(mPasswordInput.getText())) {
            mPasswordInput.setError(getString(R.string.error_old_pwd_null));
        } else if (mHasOldPwd && mPasswordInput.getText().toString().trim().length() < 6) {
            mPasswordInput.setError(String.format(Locale.getDefault(), getString(R.string.error_old_pwd_short), 6));
        } else if (TextUtils.isEmpty(mNewPasswordInput.getText())) {
            mNewPasswordInput.setError(getString(R.string.error_new_pwd_null));
        } else if (mNewPasswordInput.getText().toString().trim().length() < 6) {
            mNewPasswordInput.setError(String.format(Locale.getDefault(), getString(R.string.error_new_pwd_short), 6));
        } else if (TextUtils.isEmpty(mConfirmPasswordInput.getText())) {
            mConfirmPasswordInput.setError(getString(R.string.error_confirm_pwd_null));
        } else if (mConfirmPasswordInput.getText().toString().trim().length() < 6) {
            mConfirmPasswordInput.setError(String.format(Locale.getDefault(), getString(R.string.error_confirm_pwd_short), 6));
        } else if (!mNewPasswordInput.getText().toString().equals(mConfirmPasswordInput.getText().toString())) {
            mConfirmPasswordInput.setError(getString(R.string.error_two_pwd_diff));
        } else {
            result = true;
        }
        return result;
    }
}
