/*
 * Shows a swipeable pager of stock detail pages, one fragment per LocalFocusStock. initData takes
 * the stock list from one of three launch paths: a list held by the application, a named focus
 * group, or a list serialized into the intent. The title bar follows currentPosition. Each page
 * change rewrites the title and sends a market-state request, and the callback builds the subtitle
 * and tints the title bar and status bar, but only while the result's symbol still matches the
 * visible stock. A popup menu offers sharing through a bottom popup and adding or removing the
 * visible stock from focus groups. The add path goes through a group picker and returns in
 * onActivityResult.
 */
package com.welvarel.android.ui.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.stock.KRequestStockMarketState;
import com.welvarel.android.base.BaseFragmentActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockDetailController;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model.stock.StockMarketStateResult;
import com.welvarel.android.model.stock.StockSearchModel;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.widget.SystemStatusBarManager;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 个股信息详情展示Activity，展示单个股票的信息以及提供分享功能
 * 每个页面以webview的形式展示个股对应的网页
 * 用户可以左右滑动对自选股进行切换
 */
public class StockDetailActivity extends BaseFragmentActivity implements IWeiboHandler.Response,KRequestStockMarketState.StockMarketStateListener{


    /**
     * Intent extra key for the page to open first; initData falls back to 0 when it is absent.
     */
    public static final String INTENT_PARAM_STOCK_POSITION = "INTENT_PARAM_STOCK_POSITION";
    /**
     * Intent extra key for a serialized ArrayList of LocalFocusStock, read only when neither the
     * temp flag nor a group name is present.
     */
    public static final String INTENT_PARAM_STOCKS = "INTENT_PARAM_STOCKS";
    /**
     * Despite its name, this key carries a group name; a non-empty value makes initData load that
     * group's stocks from LocalFocusStockManager.
     */
    public static final String INTENT_PARAM_STOCK_GROUP_POSITION = "INTENT_PARAM_STOCK_GROUP_POSITION";
    /**
     * Boolean extra key; when true, the list comes from KApplication.mOpenDetailTemp, so that
     * field must be set before the activity starts, as openStackDetailActivityByTemp does.
     */
    public static final String INTENT_PARAM_STOCK_OPEN_BY_TEMP = "INTENT_PARAM_STOCK_OPEN_BY_TEMP";
    /**
     * Request code for the StockGroupSelectActivity launched by addFocus; onActivityResult matches
     * it to handle the chosen group.
     */
    private static final int REQUEST_CODE_SELECT_GROUP = 4657;
    /**用来切换figure的viewpager*/
    private ViewPager mViewPager;

    /**焦点股票列表*/
    private List<LocalFocusStock> mStocks;
    /**
     * Pager adapter that builds one web fragment per entry of mStocks.
     */
    private StockFragmentAdapter mAdapter;
    /**
     * Start index from the intent; it is read only in initData, and afterwards currentPosition
     * tracks the visible page.
     */
    private int position;
    /**当前展示的股票下标*/
    private int currentPosition;
    /***股票详情title栏*/
    private View mTitleContent;
    /**股票详情title栏文字*/
    private TextView mViewTitle;
    /**股票详情沪深市场title栏文字*/
    private TextView mViewSubTitle;
    /**加载进度视图*/
    private View mProgressContent;

    /**标题菜单按钮*/
    private ImageView mMenuBtn ;
    /**标题菜单*/
    private KPopMenu mPopMenu ;
    /**菜单子项菜单*/
    private String[] menuItems ;
    /**分享信息预览*/
    private View mShareMenuView ;
    /**分享信息弹窗*/
    private PopupWindow mSharePopup;

    /**分享logo*/
    private String mShareLogo = "http://stocks.example/images/cdx_120.png";
    /**分享标题*/
    private String mShareTitle = "";
    /**分享内容*/
    private String mShareDesc = "";
    /**分享url*/
    private String mShareUrl = "";

    /**新浪微博分享客户端*/
    private IWeiboShareAPI mWeiboShareAPI ;
    /**Q+分享监听*/
    private IUiListener mQqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            showToast("分享成功",Toast.LENGTH_LONG);
        }

        @Override
        public void onError(UiError uiError) {
            // The SDK's error message is put before the failure text, so the user sees the reason.
            showToast(uiError.errorMessage + "分享失败",Toast.LENGTH_LONG);
        }

        @Override
        public void onCancel() {
            showToast("取消分享",Toast.LENGTH_LONG);
        }
    };
    /**
     * Status bar tint helper; setSubTitle retints it with the same color as the title bar so both
     * change together.
     */
    private SystemStatusBarManager statusManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The order matters: initView creates the views and menu that initData and initListener
        // use, and the page listener is added only after initData has set the first page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_detail);
        // On API 19 and above the window is also flagged for hardware acceleration.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        statusManager = new SystemStatusBarManager(this);
        statusManager.setStatusBarTintEnabled(true);

        // Starting tint, replaced by the state color once a market-state result arrives through
        // setSubTitle.
        statusManager.setTintColor(getResources().getColor(R.color.text_gray_color));
        // The start time is also stored in KApplication.tempTime; each log prints the milliseconds
        // elapsed since this point, so the figures add up across the three steps.
        long begin =System.currentTimeMillis() ;
        KApplication.getApplication().tempTime = begin;
        initView();
        Loger.e("trace222 StockDetailActivity initView end "+ (System.currentTimeMillis() - begin));
        initData();
        Loger.e("trace222 StockDetailActivity initData end "+ (System.currentTimeMillis() - begin));
        initListener();
        Loger.e("trace222 StockDetailActivity initListener end "+ (System.currentTimeMillis() - begin));


    }

    /**
     * Only looks up views and builds the two menus; no stock data is touched here.
     */
    private void initView(){
        mTitleContent = findViewById(R.id.stock_title_content);

        mViewPager = (ViewPager) findViewById(R.id.stock_view_pager);

        mViewTitle = (TextView) findViewById(R.id.stock_detail_title);
        mViewSubTitle = (TextView) findViewById(R.id.stock_detail_sub_title);
        mProgressContent = findViewById(R.id.loading_content);

        mMenuBtn = (ImageView) findViewById(R.id.menu_btn);
        mPopMenu = new KPopMenu(this);
        // Slot 1 holds the focus action label; the menu button handler rewrites it before each
        // show depending on focus and login state.
        menuItems = new String[2];
        menuItems[0] = getString(R.string.menu_item_share_stock);
        menuItems[1] = getString(R.string.menu_item_add_focus);

        mPopMenu.addItems(menuItems);
        // Must run here so mSharePopup exists before any menu click reaches showShareMenu.
        initPopupWindow();
    }




    /**
     * Picks the list source in priority order: temp flag, then a non-empty group name, then the
     * serialized extra, and otherwise an empty list. For example, an intent carrying both the temp
     * flag and a group name uses the temp list.
     */
    private void initData() {
        boolean isOpenByTemp = getIntent().getBooleanExtra(INTENT_PARAM_STOCK_OPEN_BY_TEMP,false);
        String group_position = getIntent().getStringExtra(INTENT_PARAM_STOCK_GROUP_POSITION);
        if(isOpenByTemp){
            mStocks =  KApplication.getApplication().mOpenDetailTemp;
        }else if(!TextUtils.isEmpty(group_position)){
            long begin = System.currentTimeMillis();
            mStocks = LocalFocusStockManager.getInstance().getGroupStocksByName(group_position);
            Loger.e("trace444 StockDetailActivity getGroupStocksByName end "+ (System.currentTimeMillis() - begin));

        }else{
            Serializable serializable = getIntent().getSerializableExtra(INTENT_PARAM_STOCKS);
            // instanceof is false for null, so a missing extra or a Serializable that is not an
            // ArrayList yields an empty list; the elements are taken to be LocalFocusStock as they
            // stand.
            if(serializable != null && serializable instanceof ArrayList){
                mStocks = (ArrayList<LocalFocusStock>)serializable;
            }else {
                mStocks = new ArrayList<LocalFocusStock>();
            }
        }

        position = getIntent().getIntExtra(INTENT_PARAM_STOCK_POSITION,0);

        mAdapter = new StockFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // One page on each side is kept alive; pages farther away are destroyed by the state
        // adapter and rebuilt by getItem.
        mViewPager.setOffscreenPageLimit(1);
        // This runs before the page listener is registered, so no onPageSelected fires for the
        // first page; the lines below set its title and request its state by hand.
        mViewPager.setCurrentItem(position);
        currentPosition = position;
        // With an empty list no title is set and no request is sent. The title is the name
        // followed by the code from index 2 on, e.g. name X with code "sh600000" gives
        // "X(600000)".
        if(mStocks.size() > 0){
            mViewTitle.setText( mStocks.get(position).name+"("+mStocks.get(position).code.substring(2)+")");
            // The activity is the listener, so the result comes back in onRequestSuccess or
            // onRequestFail.
            doRequest(StockDetailController.getInstance().getMarketState(mStocks.get(position).code,this));
        }


    }

    private void initListener() {
        // cancel button
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Repeats the title setup from initData and then restores visibility from the
                // stock's showTitle flag, which setShowTitle stores per stock, so a page shows its
                // last requested title state when swiped back to.
                mViewTitle.setText( mStocks.get(i).name+"("+mStocks.get(i).code.substring(2)+")");
                currentPosition = i;
                if(mStocks.get(currentPosition).showTitle){
                    mViewTitle.setVisibility(View.VISIBLE);
                    mViewSubTitle.setVisibility(View.VISIBLE);
                }else{
                    mViewTitle.setVisibility(View.INVISIBLE);
                    mViewSubTitle.setVisibility(View.INVISIBLE);
                }
                // A new request goes out on every selection; replies for stocks no longer shown
                // are dropped by the symbol check in onRequestSuccess.
                doRequest(StockDetailController.getInstance().getMarketState(mStocks.get(currentPosition).code,StockDetailActivity.this));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap on the button closes an open menu instead of reopening it.
                if(mPopMenu.isMenuShow()){
                    mPopMenu.dismiss();
                    return ;
                }
                String code = mStocks.get(currentPosition).code;
                // The remove label appears only when the stock is focused and the user is logged
                // in; a logged-out user sees the add label, and choosing it leads to the login
                // screen.
                if (LocalFocusStockManager.getInstance().isFocusStock(code)
                        && UserBaseModel.getLocalUserInfo().isLogin()) {
                    menuItems[1] = getString(R.string.menu_item_remove_focus);
                } else {
                    menuItems[1] = getString(R.string.menu_item_add_focus);
                }
                mPopMenu.showAsDropDown(mMenuBtn);
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StockDetailActivity.this, StockSearchActivity.class));
            }
        });
        // Index 0 shares, index 1 runs the focus action and index 2 calls setAlert; every index
        // ends by dismissing the menu.
        mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 0){
                    doShare();
                }else if(i == 2){
                    //设置提醒
                    setAlert();
                }else{
                    // Login and focus state are checked again at click time rather than trusting
                    // the label set when the menu opened.
                    if(UserBaseModel.getLocalUserInfo().isLogin()){
                        String code = mStocks.get(currentPosition).code;
                        if(LocalFocusStockManager.getInstance().isFocusStock(code)){
                            //显示从自选删除的确定框
                            deleteFocus();
                        }else{
                            //添加到自选
                            addFocus();
                        }

                    }else{
                                startActivity(new Intent(StockDetailActivity.this,
                                        UserLoginActivity.class));
                    }

                }
                mPopMenu.dismiss();
            }
        });
    }

    private void setAlert() {
    }


    /**
     * When not logged in, opens the login screen. Otherwise it sends the current symbol and name
     * in a StockSearchModel to the group picker, and the chosen group comes back through
     * onActivityResult under REQUEST_CODE_SELECT_GROUP.
     */
    private void addFocus(){
        if(!UserBaseModel.getLocalUserInfo().isLogin()){
            startActivity(new Intent(this,UserLoginActivity.class));
        }else{
            StockSearchModel model = new StockSearchModel();
            model.symbol = mStocks.get(currentPosition).code;
            model.name = mStocks.get(currentPosition).name;
            Intent intent = new Intent(this,StockGroupSelectActivity.class);
            intent.putExtra("INTENT_PARA_STOCK_MODEL",model);
            startActivityForResult(intent,REQUEST_CODE_SELECT_GROUP);
        }
    }

    private void deleteFocus(){
        // Symbol, name and group names are captured as finals when the dialog is built, so a swipe
        // before confirming does not change which stock is deleted.
        final String symbol = mStocks.get(currentPosition).code;
        final String stockName = mStocks.get(currentPosition).name;
        final ArrayList<String> names = LocalFocusStockManager.getInstance()
                .getStockContainsGroupNames(symbol);

        StringBuilder deleteSb = new StringBuilder();
        deleteSb.append("确认删除 ");
        // Every group holding the symbol is quoted in the message, e.g. groups A and B give 确认删除
        // "A" "B"  分组中的该股票？.
        for (String name : names) {
            deleteSb.append("\"").append(name).append("\" ");
        }
        deleteSb.append(" ").append("分组中的该股票？");
        //显示从自选删除的确定框

        AlertDialog.Builder builder = new AlertDialog.Builder(StockDetailActivity.this);
        builder.setMessage(deleteSb.toString());
        builder.setTitle("删除自选");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<LocalFocusStock> localFocusStocks = new ArrayList<LocalFocusStock>();
                LocalFocusStock stock = new LocalFocusStock();
                stock.code = symbol;
                stock.name = stockName;
                localFocusStocks.add(stock);
                // Deletes a one-element list holding the stock from all the listed groups; the
                // listener only reacts to request id 18.
                doRequest(StockGroupController.getInstance()
                        .deleteFocusStock(localFocusStocks, names, new StockGroupController.StockGroupActionListener() {
                            @Override
                            public void onSuccess(int requestId, Object entity) {
                                // 18: delete focus stocks request
                                if(requestId == 18){
                                    showToast("自选删除成功！",Toast.LENGTH_SHORT);
                                }
                            }

                            @Override
                            public void onFail(int requestId, int errCode, String errMsg) {
                                if(requestId == 18){
                                    showToast("自选删除失败，请稍后重试",Toast.LENGTH_SHORT);
                                }
                            }
                        }));
                // The dialog closes right after the request is queued, without waiting for its
                // result.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();


    }

    private void doShare(){
        showShareMenu();
    }

    /**
     * Each share target reads mShareTitle, mShareDesc and mShareUrl at click time; showShareMenu
     * fills them just before the popup appears. Each handler closes the popup after starting its
     * share.
     */
    private void initPopupWindow() {


        mShareMenuView = getLayoutInflater().inflate(R.layout.view_share_menu, null);
        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The boolean passed to startWeixinShare is false here and true for the share_pyq
                // button, which is the only difference between the two targets.
                ThirdpartyAuthManager.startWeixinShare(StockDetailActivity.this, KApplication.getApplication().mWXApi,false,mShareTitle,mShareDesc,mShareUrl);
                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startWeixinShare(StockDetailActivity.this, KApplication.getApplication().mWXApi,true,mShareTitle,mShareDesc,mShareUrl);
                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startQQShare(StockDetailActivity.this, KApplication.getApplication().mTencent,mQqShareListener,mShareLogo,mShareTitle,mShareDesc,mShareUrl);
                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Weibo API is created and registered on each click, and the activity's
                // own launch intent is handed to handleWeiboResponse before the share starts;
                // onNewIntent reuses this instance.
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(StockDetailActivity.this, "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();
                //当Activity被重新初始化时（该Activity处于后台时，可能会由于内存不足被杀掉了），需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
                //执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
                mWeiboShareAPI.handleWeiboResponse(getIntent(),StockDetailActivity.this);
                ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI,StockDetailActivity.this,mShareTitle,mShareDesc,mShareUrl);
                mSharePopup.dismiss();

            }
        });

        // Full width, height wrapped to the content. Outside touch, focus and a background
        // drawable together let a tap outside or the back key close the popup.
        mSharePopup = new PopupWindow(mShareMenuView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        mSharePopup.setOutsideTouchable(true);
        mSharePopup.setFocusable(true);
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());

    }

    /**
     * 展示分享菜单
     */
    private void showShareMenu(){
        // Works as a toggle. Title, description and URL are rebuilt from the visible stock on
        // every show, so they follow swipes; the URL embeds the stock code.
        if(!mSharePopup.isShowing()){
            String mStockName = mStocks.get(currentPosition).name;

            mShareTitle = mStockName +"@超短线";
            mShareDesc =String.format("查看%s实时行情、资金流向、深度F10数据",mStockName);
            mShareUrl = String.format("http://m.stocks.example/%s?share=1&app=cdx",mStocks.get(currentPosition).code);
            // Anchored at the bottom centre of main_content.
            mSharePopup.showAtLocation((View) findViewById(R.id.main_content),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }else{
            mSharePopup.dismiss();
        }
    }

    private void requestShareData(){
    }

    public void setSubTitle(String content,String code,int color) {
        // Runs only for a non-zero color and a code equal to the visible stock's, ignoring case; a
        // zero color leaves the text unchanged too. The title bar background and the status bar
        // tint are set to the same color.
        if(color != 0 && mStocks.get(currentPosition).code.equalsIgnoreCase(code)){
            mViewSubTitle.setText(content);
            mTitleContent.setBackgroundColor(color);
            statusManager.setTintColor(color);
        }

    }

    /**
     * 通过代码和是否显示title
     * 显示设置title
     * @param code
     */
    public void setShowTitle(boolean showTile,String code){
        // For the visible stock the flag is stored and applied at once. For any other code the
        // flag is only stored on every matching stock, and onPageSelected applies it when that
        // page is shown. INVISIBLE keeps the title's layout space.
        if(mStocks.get(currentPosition).code.equalsIgnoreCase(code)){
            mStocks.get(currentPosition).showTitle = showTile;
            if(showTile){
                mViewTitle.setVisibility(View.VISIBLE);
                mViewSubTitle.setVisibility(View.VISIBLE);
            }else{
                mViewTitle.setVisibility(View.INVISIBLE);
                mViewSubTitle.setVisibility(View.INVISIBLE);
            }
        }else{
            for(LocalFocusStock stock : mStocks){
                if(stock.code.equalsIgnoreCase(code)){
                    stock.showTitle = showTile;
                }
            }
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {

		// Creates and registers the Weibo API when the activity has none, for instance after being
		// recreated, then passes the new intent so onResponse receives the share result.
		super.onNewIntent(intent);
		//从后台唤醒，重新初始化Activity，接受新浪微博返回的分享结果
		if(mWeiboShareAPI == null){
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
			mWeiboShareAPI.registerApp();
		}
		mWeiboShareAPI.handleWeiboResponse(intent,this);
	}

    @Override
    public void onRequestSuccess(StockMarketStateResult result) {
        // Results that are null or belong to a stock no longer shown are ignored.
        if(result != null   && mStocks.get(currentPosition).code.equalsIgnoreCase(result.symbol)){
            if(!TextUtils.isEmpty(result.state)){
                StringBuilder subTitle = new StringBuilder();
                // A state other than "L" becomes a prefix through StockStatusHelper. For "L", the
                // first market check among US, HK and CN that matches and has a non-empty
                // description adds that description; if none matches, there is no prefix.
                if(!result.state.equals("L")){
                    subTitle.append(StockStatusHelper.getStockStateString(result.state)).append(" ");
                }else if(StockStatusHelper.isUSMarket(mStocks.get(currentPosition).code,mStocks.get(currentPosition).template)
                        && !TextUtils.isEmpty(result.desc_us)){
                    subTitle.append(result.desc_us).append("  ");
                }else if(StockStatusHelper.isHKMarket(mStocks.get(currentPosition).code,mStocks.get(currentPosition).template)
                        && !TextUtils.isEmpty(result.desc_hk)){
                    subTitle.append(result.desc_hk).append("  ");
                }else if(StockStatusHelper.isCNMarket(mStocks.get(currentPosition).code,mStocks.get(currentPosition).template)
                        && !TextUtils.isEmpty(result.desc_cn)){
                    subTitle.append(result.desc_cn).append("  ");
                }
                // Price, then change with "%" and a "+" when diff > 0. For example, state "L", a
                // CN stock with description D, price p, change c and positive diff give "D  p
                // +c%".
                subTitle.append(StockStatusHelper.formatStockPrice(result.price)).append("  ");
                String change = StockStatusHelper.formatStockPrice(result.change)+"%";
                if(result.diff > 0)
                {
                    change = "+"+change;

                }
                subTitle.append(change);
                // The color is derived from diff; setSubTitle applies it only when it is non-zero.
                int color = StockStatusHelper.getColorIntValueByState(this,result.diff);
                setSubTitle(subTitle.toString(),result.symbol,color);
            }
        }


    }

    /**
     * Failures are ignored, so the subtitle and colors keep their previous values.
     */
    @Override
    public void onRequestFail(int errCode, String errMsg) {

    }

    @Override
    public void onResponse(BaseResponse baseResponse) {


			// 0: ok, 1: cancel, 2: fail
			switch (baseResponse.errCode) {
				// Any other code shows nothing.
				case 0:
					showToast("分享成功", Toast.LENGTH_LONG);
					break;
				case 1:
					showToast("取消分享", Toast.LENGTH_LONG);
					break;
				case 2:
					showToast(baseResponse.errMsg
							+ "分享失败，请关闭页面后重试", Toast.LENGTH_LONG);
					break;
			}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 10103: QQ share request code
        if(requestCode == 10103) {
            // The QQ result goes to the share listener only on RESULT_OK; other result codes are
            // dropped without a toast.
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, mQqShareListener);
            }
        }else if(requestCode == REQUEST_CODE_SELECT_GROUP){
            // 8496: a group was selected
            if(resultCode == 8496){
                // The picker sends back the chosen group name and the same model addFocus passed
                // in; nothing is done if either is missing.
                String groupName = data.getStringExtra("INTENT_PARA_GROUP_NAME");
                StockSearchModel model = (StockSearchModel) data.getSerializableExtra("INTENT_PARA_STOCK_MODEL");
                if(!TextUtils.isEmpty(groupName) && model != null ){
                    // The progress view is shown before the add request and hidden in the callback
                    // for request id 17, whether it succeeds or fails.
                    mProgressContent.setVisibility(View.VISIBLE);
                    LocalFocusStock finalStock = new LocalFocusStock();
                    finalStock.name = model.name;
                    finalStock.code = model.symbol;
                    doRequest(StockGroupController.getInstance()
                            .addFocusStock(finalStock, groupName,new StockGroupController.StockGroupActionListener() {
                                @Override
                                public void onSuccess(int requestId, Object entity) {
                                    // 17: add focus stock request
                                    if(requestId == 17 ){
                                        showToast(getString(R.string.focus_stock_add_success),Toast.LENGTH_SHORT);
                                        mProgressContent.setVisibility(View.GONE);
                                    }

                                }

                                @Override
                                public void onFail(int requestId, int errCode, String errMsg) {
                                    if(requestId == 17 ){
                                        mProgressContent.setVisibility(View.GONE);
                                        showToast(errMsg,Toast.LENGTH_SHORT);
                                    }
                                }
                            }));
                }
            }
        }
    }

    /**
     * The overloads chain down: code, name and template form one stock, one stock becomes a
     * one-element list opened at index 0, and the list goes into the intent.
     */
    public static void openStackDetailActivity(Context context,String code,String name,String template){
        LocalFocusStock focusStock = new LocalFocusStock();
        focusStock.code = code;
        focusStock.name = name;
        focusStock.template = template;
        openStackDetailActivity(context,focusStock);

    }

    public static void openStackDetailActivity(Context context,LocalFocusStock focusStock){
        ArrayList<LocalFocusStock> focusStocks = new ArrayList<LocalFocusStock>();
        focusStocks.add(focusStock);
        openStackDetailActivity(context,focusStocks,0);
    }

    public static void openStackDetailActivity(Context context,ArrayList<LocalFocusStock> focusStocks,int position){
        Intent intent = new Intent(context,StockDetailActivity.class);
        // The list is serialized into the intent; initData reads it in its last branch.
        intent.putExtra(INTENT_PARAM_STOCKS,focusStocks);
        intent.putExtra(INTENT_PARAM_STOCK_POSITION,position);
        context.startActivity(intent);
    }

    /**
     * The list is handed over through an application field rather than the intent. initData
     * assigns that same reference to mStocks, so flags set by setShowTitle change the caller's
     * list objects.
     */
    public static void openStackDetailActivityByTemp(Context context,List<LocalFocusStock> tempList,int position){
        Intent intent = new Intent(context,StockDetailActivity.class);
        intent.putExtra(INTENT_PARAM_STOCK_POSITION,position);
        intent.putExtra(INTENT_PARAM_STOCK_OPEN_BY_TEMP,true);
        KApplication.getApplication().mOpenDetailTemp = tempList;
        context.startActivity(intent);
    }

    public static void openStackDetailActivity(Context context,String groupName,int position){
        Intent intent = new Intent(context,StockDetailActivity.class);
        // The group name goes under the GROUP_POSITION key, which initData resolves through
        // LocalFocusStockManager.
        intent.putExtra(INTENT_PARAM_STOCK_GROUP_POSITION,groupName);
        intent.putExtra(INTENT_PARAM_STOCK_POSITION,position);
        context.startActivity(intent);
    }

    /**
     * Creates a StockDetailWebFragment from each stock's code, name and template. getItem returns
     * null for an index past the end or a null entry, and getCount is 0 when mStocks is null.
     */
    private class StockFragmentAdapter extends FragmentStatePagerAdapter {


        public StockFragmentAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int i) {
            if( mStocks != null && i<mStocks.size() && mStocks.get(i) != null){
                LocalFocusStock item = mStocks.get(i);
                return StockDetailWebFragment.newInstance(item.code,item.name,item.template);
            }
            return null;
        }

        @Override
        public int getCount() {
            return mStocks != null?mStocks.size():0;
        }



    }


}
