/*
 * Runs the user center screen. It shows a login/register area only while no user is logged in, and
 * entries that open the profile, password, settings and about pages. It also offers a bottom popup
 * that shares the app through WeChat, WeChat Moments, QQ or Weibo. initView builds the popup once
 * before initListener attaches the page listeners, and every share button sends the same mShare*
 * payload through ThirdpartyAuthManager. QQ results come back to mQqShareListener. Weibo results
 * reach onResponse, either when a share button checks the launching intent or when onNewIntent
 * handles the intent that returns to this activity.
 */
package com.welvarel.android.ui.user;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.common.CommonWebActivity;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Implements the Weibo response interface, so any response handed to handleWeiboResponse with this
 * activity arrives in onResponse.
 */
public class UserCenterActivity extends BaseActivity implements IWeiboHandler.Response {

    private static final String     ABOUT_URL = "http://company.example/about.html";
    private View                    loginView;
    private View                    registerView;
    private View                    userName;
    private View                    changePassword;
    private TextView                userPromote;
    private View                    preference;
    private View                    about;
    private View                    mShareMenuView;
    private PopupWindow             mSharePopup;
    private View                    mLoginArea;
    /**
     * Share payload used by all four share buttons; only the QQ share also sends mShareLogo as an
     * image.
     */
    private String                  mShareLogo = "http://company.example/images/cdx_120.png";
    private String                  mShareTitle = "推荐超短线APP";
    private String                  mShareDesc = "即时交易机会，实时行情/深度数据/Lv2资金流向/智能选股/实时快讯/全网资讯。";
    private String                  mShareUrl = "http://company.example/app/download/cdx";
    /**
     * Null until the Weibo button or onNewIntent creates it, which is why onNewIntent checks it
     * first.
     */
    public IWeiboShareAPI           mWeiboShareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        initView();
        // INVISIBLE rather than GONE keeps the login area's space in the layout, so the rest of
        // the page does not shift when the login state changes.
        mLoginArea.setVisibility(UserBaseModel.getLocalUserInfo().isLogin() ? View.INVISIBLE : View.VISIBLE);
        initData();
        initListener();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // This runs when the user comes back from another activity, such as the login screen, so
        // the login area matches a login state changed there. On first creation onCreate sets the
        // visibility.
        if (UserBaseModel.getLocalUserInfo().isLogin()) {
            mLoginArea.setVisibility(View.INVISIBLE);
        } else {
            mLoginArea.setVisibility(View.VISIBLE);
        }

    }

    private void initView() {
        loginView = findViewById(R.id.user_login_confirm_button);
        registerView = findViewById(R.id.user_register_confirm_button);
        userName = findViewById(R.id.user_name_text);
        changePassword = findViewById(R.id.user_change_password_text);
        userPromote = (TextView) findViewById(R.id.user_share_text);
        preference = findViewById(R.id.user_preference_text);
        about = findViewById(R.id.user_about_us_text);
        mLoginArea = findViewById(R.id.user_login_area);
        // The popup is built once here and reused; showShareMenu only shows or dismisses it.
        initPopupWindow();
    }

    private void initData() {
    }

    private void initListener() {
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, UserLoginActivity.class));
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, UserRegisterActivity.class));
            }
        });

        // The profile page needs a logged-in user, so a tap while logged out opens the login
        // screen instead.
        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserBaseModel.getLocalUserInfo().isLogin()) {
                    startActivity(new Intent(UserCenterActivity.this, UserProfileActivity.class));
                } else {
                    startActivity(new Intent(UserCenterActivity.this, UserLoginActivity.class));
                }
            }
        });

        // Same rule as the name entry: without a login the tap goes to the login screen.
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserBaseModel.getLocalUserInfo().isLogin()) {
                    startActivity(new Intent(UserCenterActivity.this, ChangePasswordActivity.class));
                } else {
                    startActivity(new Intent(UserCenterActivity.this, UserLoginActivity.class));
                }
            }
        });

        userPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the root content view; showShareMenu anchors the popup to it, centred at
                // the bottom of the window.
                doShare(findViewById(R.id.main_content));
            }
        });

        preference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, UserSettingsActivity.class));
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonWebActivity.gotoCommonWebActivity(UserCenterActivity.this, ABOUT_URL);
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void doShare(View v) {
        showShareMenu(v);
    }

    private void initPopupWindow() {
        mShareMenuView = getLayoutInflater().inflate(R.layout.view_share_menu, null);
        //设置宽度和高度
        mSharePopup = new PopupWindow(mShareMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside-touch and focus, together with the non-null background set below, let a tap
        // outside the popup or the Back key close it.
        mSharePopup.setOutsideTouchable(true);
        mSharePopup.setFocusable(true);

        mSharePopup.setBackgroundDrawable(new BitmapDrawable());

        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The third argument is false here and true for the share_pyq button; title,
                // description and URL are identical for both.
                ThirdpartyAuthManager.startWeixinShare(UserCenterActivity.this, KApplication.getApplication().mWXApi
                    , false, mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startWeixinShare(UserCenterActivity.this, KApplication.getApplication().mWXApi
                    , true, mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mQqShareListener goes to the share call, and onActivityResult also passes it to
                // Tencent.handleResultData, so both paths report through the same toasts.
                ThirdpartyAuthManager.startQQShare(UserCenterActivity.this, KApplication.getApplication().mTencent,
                    mQqShareListener, mShareLogo, mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new API object is created and registered on every tap, replacing whatever
                // mWeiboShareAPI held before.
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(UserCenterActivity.this, "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();

                // Checks the launching intent for a pending Weibo response before starting the
                // share; any response found is routed to onResponse.
                mWeiboShareAPI.handleWeiboResponse(getIntent(), UserCenterActivity.this);
                ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI, UserCenterActivity.this, mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });
    }

    private void showShareMenu(View v) {
        // Acts as a toggle: a tap while the popup is open closes it instead of showing it again.
        if (!mSharePopup.isShowing()) {
            mSharePopup.showAtLocation((View) v.findViewById(R.id.main_content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mSharePopup.dismiss();
        }
    }

    /**
     * Turns each QQ share outcome into a long toast; the error case puts the SDK's message in
     * front of the failure text.
     */
    public IUiListener mQqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            showToast("分享成功", Toast.LENGTH_LONG);
        }

        @Override
        public void onError(UiError uiError) {
            showToast(uiError.errorMessage + "分享失败", Toast.LENGTH_LONG);
        }

        @Override
        public void onCancel() {
            showToast("取消分享", Toast.LENGTH_LONG);
        }
    };

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Weibo share result: 0 ok, 1 cancelled, 2 failed
        switch (baseResponse.errCode) {
            // Codes other than these three match no case and show nothing.
            case 0:
                showToast("分享成功", Toast.LENGTH_LONG);
                break;
            case 1:
                showToast("取消分享", Toast.LENGTH_LONG);
                break;
            case 2:
                showToast(baseResponse.errMsg + "分享失败，请关闭页面后重试", Toast.LENGTH_LONG);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo button may never have been tapped in this instance, so the API is created and
        // registered here before the response can be handled.
        if (mWeiboShareAPI == null) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
            mWeiboShareAPI.registerApp();
        }
        // Hands the returning intent to the Weibo API, which delivers the result to onResponse.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10103: QQ share request
        if (requestCode == 10103 && resultCode == RESULT_OK) {
            // Only a successful result for the QQ share request is parsed;
            // Tencent.handleResultData reads the returned data and calls mQqShareListener.
            Tencent.handleResultData(data, mQqShareListener);
        }
    }
}
