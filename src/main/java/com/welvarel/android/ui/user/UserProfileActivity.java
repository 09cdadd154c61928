/*
 * Shows the signed-in user's profile, with the bound mobile number in masked form and the linked
 * QQ, WeChat and Weibo names, and lets the user log out, bind a mobile number or link an unlinked
 * account. requestData loads the profile through UserManager and setProfileValue writes it to the
 * views; a binding result, a bind-mobile result or a first load calls it. Linking goes through
 * ThirdpartyAuthManager, with this activity as its listener; results come back in onActivityResult
 * and then in onSuccess or onFail by tag. A loading overlay covers the screen from the start of a
 * link until a callback or the next restart.
 */
package com.welvarel.android.ui.user;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserProfileResult;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;
import com.tencent.tauth.Tencent;

import java.util.Map;

public class UserProfileActivity extends BaseActivity implements UserManager.Listener {
    /**
     * This request code lets onActivityResult tell the bind-mobile screen's result apart from QQ
     * and Weibo results.
     */
    public static final int REQUEST_CODE_BIND_MOBILE = 3342642;
    private TextView mMobile;
    private TextView mQQBind;
    private TextView mWeiboBind;
    private TextView mWeixinBind;
    private TextView mLogout;
    private UserProfileResult mProfile;
    private View mMobileContent, mQQBindContent, mWeixinBindContent, mWeiboBindContent, mAvatarContent, mNicknameContent;
    private ImageView mAvatar;
    private TextView mNickname;
    /**
     * This stays false until the first network profile response in this activity arrives; it gates
     * requestData's use of the value that getUserProfile returns.
     */
    private boolean hasInit;
    private RelativeLayout mLoadingContent;
    private AnimationDrawable loadingDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from a third-party app the overlay is hidden even if no bind callback
        // has come, so the screen never stays covered.
        dismissLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code: QQ to the Tencent handler, bind-mobile to a profile
        // reload, and all other codes to the Weibo SSO handler when one exists.
        super.onActivityResult(requestCode, resultCode, data);
        // 11101: request code of the QQ login flow
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, ThirdpartyAuthManager.mTencentListener);
        } else if (requestCode == REQUEST_CODE_BIND_MOBILE) {
            // The reload runs for any result code, so a cancelled bind also refreshes the profile.
            requestData();
        } else {
            if (ThirdpartyAuthManager.ssoHandler != null) {
                ThirdpartyAuthManager.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    private void initView() {
        mMobile = (TextView) findViewById(R.id.user_phone);
        mQQBind = (TextView) findViewById(R.id.qq_bind_btn);
        mWeiboBind = (TextView) findViewById(R.id.weibo_bind_btn);
        mWeixinBind = (TextView) findViewById(R.id.weixin_bind_btn);
        mLogout = (TextView) findViewById(R.id.user_logout);
        mMobileContent = findViewById(R.id.sec_mobile);
        mQQBindContent = findViewById(R.id.sec_qq_bind);
        mWeixinBindContent = findViewById(R.id.sec_weixin_bind);
        mWeiboBindContent = findViewById(R.id.sec_weibo_bind);
        mLoadingContent = (RelativeLayout) findViewById(R.id.loading_content);
        ImageView img = (ImageView) findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(this);
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        // The overlay starts hidden; showLoading and dismissLoading start and stop the animation
        // together with its visibility.
        mLoadingContent.setVisibility(View.GONE);
    }

    private void initData() {
        requestData();
    }


    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout request is sent with a null listener, so its reply is not handled
                // here; local state is cleared by UserManager and the screen closes at once.
                String request = NetworkCommon.mergeUrl("user/logout");
                NetClient.getInstance().doRequest("initRequest", "initToken", true, request, null, null);
                UserManager.getInstance().logout();
                finish();
            }
        });
        mMobileContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, UserBindActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BIND_MOBILE);
            }
        });
        mQQBindContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A link is started only when the row still shows the unbind label, which
                // setProfileValue sets when that account name is empty; a row showing a linked
                // name ignores taps.
                if (mQQBind.getText().toString().equals(getString(R.string.label_user_profile_unbind))) {
                    showLoading();
                    ThirdpartyAuthManager.startQQLogin(UserProfileActivity.this, UserProfileActivity.this);
                }
            }
        });
        mWeixinBindContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWeixinBind.getText().toString().equals(getString(R.string.label_user_profile_unbind))) {
                    showLoading();
                    ThirdpartyAuthManager.startWeixinLogin(UserProfileActivity.this, UserProfileActivity.this);
                }
            }
        });
        mWeiboBindContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWeiboBind.getText().toString().equals(getString(R.string.label_user_profile_unbind))) {
                    showLoading();
                    ThirdpartyAuthManager.startWeiboLogin(UserProfileActivity.this, UserProfileActivity.this);
                }
            }
        });
    }

    /**
     * The listener refreshes the views on a single-URI success; the two map-based callbacks do
     * nothing.
     */
    private void requestData() {
        UserProfileResult temp = UserManager.getInstance().getUserProfile(new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String cacheKey, String token, String uri, Map<String, String> params, String response) {
                mProfile = UserProfileResult.parseJsonToResult(response);
                if (mProfile != null && mProfile.errorCode == 0) {
                    setProfileValue(mProfile);
                } else if (mProfile != null && mProfile.errorCode == -11) {
                    // session no longer valid: log out and ask for a new login
                    UserManager.getInstance().logout();
                    startActivity(new Intent(UserProfileActivity.this, UserLoginActivity.class));
                    finish();
                } else {
                    showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
                }
                // The raw response is cached under its key whatever the error code was.
                NetClient.getInstance().saveNetCacheData(cacheKey, -1, 0, response.getBytes());
                hasInit = true;
            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg) {

            }

            @Override
            public void onFailed(String cacheKey, String token, String uri, Map<String, String> params, int code, String msg) {
                showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
            }
        });
        // The value that getUserProfile returns is shown only after hasInit is set, so on the
        // first load the views wait for the network response.
        if (temp != null && hasInit) {
            setProfileValue(temp);
        }
    }

    /**
     * The mobile number is masked before display: a length of 2 to 4 replaces every occurrence of
     * the second character with a star, so 1234 becomes 1*34.
     */
    private void setProfileValue(UserProfileResult mProfile) {
        if (!TextUtils.isEmpty(mProfile.mobile)) {
            if (mProfile.mobile.length() > 1 && mProfile.mobile.length() < 5) {
                mMobile.setText(mProfile.mobile.replace(mProfile.mobile.charAt(1), '*'));
            } else {
                // For other lengths, count is a third of the length; for 13812345678, count is 3,
                // so substring(3, 6) is 123, and every occurrence of 123 becomes three stars,
                // giving 138***45678.
                int count = mProfile.mobile.length() / 3;
                StringBuilder change = new StringBuilder();
                for (int x = 0; x < count; x++) {
                    change.append("*");
                }
                mMobile.setText(mProfile.mobile.replace(mProfile.mobile.substring(count, count * 2),
                        change.toString()));
            }
        } else {
            mMobile.setText(getString(R.string.label_unbind_mobile));
        }

        if (!TextUtils.isEmpty(mProfile.qq_name)) {
            mQQBind.setText(mProfile.qq_name);
        } else {
            mQQBind.setText(getString(R.string.label_user_profile_unbind));
        }

        if (!TextUtils.isEmpty(mProfile.wb_name)) {
            mWeiboBind.setText(mProfile.wb_name);
        } else {
            mWeiboBind.setText(getString(R.string.label_user_profile_unbind));
        }

        if (!TextUtils.isEmpty(mProfile.wx_name)) {
            mWeixinBind.setText(mProfile.wx_name);
        } else {
            mWeixinBind.setText(getString(R.string.label_user_profile_unbind));
        }
    }

    public void showLoading() {
        // Both fields are set in initView, so before that this call does nothing.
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
        Loger.w("UserProfileActivity.onSuccess()");
        // Any tag dismisses the overlay, but only the three binding tags toast and reload the
        // profile.
        dismissLoading();
        // 101: weibo, 102: weixin, 103: QQ binding
        switch (tag) {
            case 101:
            case 102:
            case 103:
                mLoadingContent.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.toast_bind_success, Toast.LENGTH_SHORT).show();
                // The reload makes the newly linked name replace the unbind label, which also
                // turns off further taps on that row.
                requestData();
                break;
        }
    }

    @Override
    public void onFail(int errCode, int tag) {
        // -1 marks that no message was chosen, so an unknown tag dismisses the overlay without a
        // toast.
        int errId = -1;
        dismissLoading();
        switch (tag) {
            case 101:
                errId = R.string.error_weibo_fail;
                break;
            case 102:
                // WeChat failures are split by error code; every code except the one handled below
                // gets the generic WeChat failure message.
                switch (errCode) {
                    // weixin app not available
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
        }
        if (errId != -1) {
            Toast.makeText(this, errId, Toast.LENGTH_SHORT).show();
        }
    }

}
