/*
 * Builds the user tab: it shows or hides the login area by the stored login state, routes each
 * menu row to the matching screen, and offers a bottom share menu for WeChat chat, WeChat moments,
 * QQ and Weibo. onCreateView finds the views, wires the row clicks and builds the share popup once
 * per view. QQ share results come back through mQqShareListener and Weibo results through
 * onResponse, and each ends in a toast.
 */
package com.welvarel.android.ui.user;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.common.CommonWebActivity;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The class is registered as the Weibo response handler in the Weibo share click, so the Weibo SDK
 * reports share results to onResponse.
 */
public class UserMainFragment extends BaseFragment implements IWeiboHandler.Response {
    private View loginView;
    private View registerView;
    private View userName;
    private View about;
    private View changePassword;
    private TextView userPromote;
    private View preference;
    private View mLoginArea;
    /**
     * The share title, description and link below are reused by every share target; the logo is
     * passed only to the QQ share.
     */
    private static final String ABOUT_URL = "http://app.example/about-cdx.html";
    private String mShareLogo = "http://app.example/images/cdx_120.png";
    private String mShareTitle = "推荐超短线APP";
    private String mShareDesc = "即时交易机会，实时行情/深度数据/Lv2资金流向/智能选股/实时快讯/全网资讯。";
    private String mShareUrl = "http://app.example/app/download/cdx";
    private View mShareMenuView;
    private PopupWindow mSharePopup;

    public static UserMainFragment newInstance() {
        return new UserMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated with attachToRoot false, so the fragment machinery adds it to the
        // container.
        View view = inflater.inflate(R.layout.fragment_user_main, container, false);
        // initView must run before initListener, because the listeners are attached to the fields
        // that initView fills; initView also builds the share popup.
        initView(view);
        initData();
        initListener(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume rather than once, so the login area hides as soon as the
        // user comes back from a successful login or register screen.
        if (UserBaseModel.getLocalUserInfo().isLogin()) {
            mLoginArea.setVisibility(View.GONE);
        } else {
            mLoginArea.setVisibility(View.VISIBLE);
        }
    }

    private void initView(View view) {
        loginView = view.findViewById(R.id.user_login_confirm_button);
        registerView = view.findViewById(R.id.user_register_confirm_button);
        userName = view.findViewById(R.id.user_name_text);
        changePassword = view.findViewById(R.id.user_change_password_text);
        userPromote = (TextView) view.findViewById(R.id.user_share_text);
        preference = view.findViewById(R.id.user_preference_text);
        about = view.findViewById(R.id.user_about_us_text);
        mLoginArea = view.findViewById(R.id.user_login_area);
        initPopupWindow();
    }

    private void initData() {

    }

    private void initListener(final View parentView) {
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserLoginActivity.class));
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserRegisterActivity.class));
            }
        });
        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile and change-password rows need a session; without one both rows send
                // the user to the login screen instead.
                if (UserBaseModel.getLocalUserInfo().isLogin()) {
                    startActivity(new Intent(getActivity(), UserProfileActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), UserLoginActivity.class));
                }
            }
        });
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserBaseModel.getLocalUserInfo().isLogin()) {
                    startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), UserLoginActivity.class));
                }
            }
        });
        userPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parentView is the fragment's root, which showShareMenu searches for the popup's
                // anchor view.
                doShare(parentView);
            }
        });
        preference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserSettingsActivity.class));
            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonWebActivity.gotoCommonWebActivity(getActivity(), ABOUT_URL);
            }
        });
    }

    private void doShare(View view) {
        showShareMenu(view);
    }

    private void initPopupWindow() {
        // getActivity() is called here, so this must run while the fragment is attached;
        // onCreateView meets that.
        mShareMenuView = getActivity().getLayoutInflater().inflate(R.layout.view_share_menu, null);
        // The popup is as wide as the screen and as tall as its content, so the share menu spans
        // the bottom edge.
        mSharePopup = new PopupWindow(mShareMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSharePopup.setOutsideTouchable(true);
        mSharePopup.setFocusable(true);
        // An empty background drawable, together with outside-touchable and focusable, lets a tap
        // outside the menu or the back key close the popup.
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());
        //微信
        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean false here and true in the next handler is the only difference
                // between the two WeChat targets; each handler closes the popup right after
                // starting the share.
                ThirdpartyAuthManager.startWeixinShare(getActivity(), KApplication.getApplication().mWXApi, false,
                        mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });
        //朋友圈
        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startWeixinShare(getActivity(), KApplication.getApplication().mWXApi, true, mShareTitle,
                        mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });
        //QQ
        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QQ share gets mQqShareListener, so its success, error or cancel outcome is
                // shown by that listener's toasts.
                ThirdpartyAuthManager.startQQShare(getActivity(), KApplication.getApplication().mTencent, mQqShareListener,
                        mShareLogo, mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });
        //微博
        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Weibo API object is made and registered on every tap, and the hosting
                // activity's intent is handed to handleWeiboResponse with this fragment as handler
                // before the share starts.
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getActivity(), "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();
                mWeiboShareAPI.handleWeiboResponse(getActivity().getIntent(), UserMainFragment.this);
                ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI, getActivity(), mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });
    }

    private void showShareMenu(View view) {
        // The share row toggles the menu: the first tap shows it and a second tap while it is open
        // closes it.
        if (!mSharePopup.isShowing()) {
            // The anchor is looked up by id inside the fragment's root view, so the fragment
            // layout must contain main_content or the lookup gives null.
            mSharePopup.showAtLocation((View) view.findViewById(R.id.main_content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mSharePopup.dismiss();
        }
    }

    /**
     * A single listener is kept in a field, so the same object receives every QQ share result for
     * this fragment.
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

    //微博分享
    public IWeiboShareAPI mWeiboShareAPI;

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Only the OK, cancel and fail codes show a toast; any other error code leaves the screen
        // unchanged.
        switch (baseResponse.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                showToast("分享成功", Toast.LENGTH_LONG);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                showToast("取消分享", Toast.LENGTH_LONG);

                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                showToast(baseResponse.errMsg + "分享失败，请关闭页面后重试", Toast.LENGTH_LONG);
                break;
        }
    }
}
