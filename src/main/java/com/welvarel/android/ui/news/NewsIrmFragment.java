/*
 * Shows investor Q&A quotes for one stock in a pull-to-refresh list that loads further pages as
 * the user reaches the bottom. queryData builds a JSON request string, hashes it into a cache key
 * and sends it through NetClient. Its listener either replaces the shared result or appends to it,
 * then hides the loading, refresh and error indicators and clears isLoading. The adapter reads
 * result directly, so each change is followed by notifyDataSetChanged. Becoming visible triggers a
 * reload, except when the user comes back from a stock detail page opened from a question's
 * prefix.
 */
package com.welvarel.android.ui.news;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.model2.discovery.QuoteItem;
import com.welvarel.android.model2.discovery.QuoteResult;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.utils.SystemUtil;
import com.welvarel.android.utils.text.DateUtil;
import com.welvarel.android.utils.text.StringUtil;
import com.welvarel.android.widget.CustomColorClickableSpan;
import com.welvarel.android.widget.CustomColorLinkMovementMethod;

import java.util.Locale;
import java.util.Map;

public class NewsIrmFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String ARG_STOCK_CODE = "ARG_STOCK_CODE";
    /**
     * Stock code with its first two characters removed by newInstance; each query sends it as the
     * q value.
     */
    private String mStockCode;

    private ClipboardManager myClipboard;

    private SwipeRefreshLayout mRefreshLayout;
    private View mErrorView;
    private View mLoadingView;
    private ListView mQuoteList;
    private QuoteListAdapter mAdapter;
    /**
     * Accumulated quotes shared by the network callbacks, the scroll listener and the adapter;
     * null until the first successful reply, replaced by a refresh and extended by load-more.
     */
    private QuoteResult result;
    private boolean hasInit;
    /**
     * True from sending a request until either single-request callback runs; the scroll listener
     * checks it so a second page request is not started while one is running.
     */
    private boolean isLoading;
    private View mEmptyView;
    private AnimationDrawable loadingDrawable;
    /**
     * Set when a question prefix opens a stock detail page, so the next hide keeps the scroll
     * position and the next show skips the reload; onVisible clears it again.
     */
    private boolean mIsOpenDetail = false;
    protected boolean isVisible;

    /**
     * Precondition: stockCode has at least two characters, otherwise substring(2) throws
     * StringIndexOutOfBoundsException; an input of length 8 stores its last 6 characters.
     */
    public static NewsIrmFragment newInstance(String stockCode) {
        NewsIrmFragment fragment = new NewsIrmFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STOCK_CODE, stockCode.substring(2));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses loadingDrawable and mQuoteList, which exist only after initView has run. Showing calls
     * onVisible and then starts the loading animation; hiding stops it and scrolls back to the
     * first row unless a detail page was just opened, then calls onInVisible.
     */
    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
            loadingDrawable.start();
        } else {
            isVisible = false;
            loadingDrawable.stop();
            if (!mIsOpenDetail) {
                mQuoteList.setSelection(0);
            }
            onInVisible();
        }
    }

    /**
     * 设置当前Fragment界面可见，此时加载网络数据
     */
    protected void onVisible() {
        // Returning from a detail page consumes the flag instead of reloading, so the list keeps
        // what it showed.
        if (mIsOpenDetail) {
            mIsOpenDetail = false;
        } else {
            queryData(mStockCode, false);
        }
    }

    /**
     * 设置当前Fragment界面不可见，此时如有资源可以不用处理
     */
    protected void onInVisible() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStockCode = getArguments().getString(ARG_STOCK_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_irm, container, false);
        initView(rootView);
        initData();
        initListener();
        return rootView;
    }

    private void initView(View view) {
        mQuoteList = (ListView) view.findViewById(R.id.news_irm_list_view);
        mEmptyView = view.findViewById(R.id.list_empty_view);
        // The ListView shows the empty view whenever the adapter count is zero, which includes the
        // time before the first reply.
        mQuoteList.setEmptyView(mEmptyView);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.news_irm_list_ptr_frame);
        mErrorView = view.findViewById(R.id.error_view);
        mLoadingView = view.findViewById(R.id.loading_content);
        ImageView img = (ImageView) view.findViewById(R.id.loading_progress);
        // The animation is started and stopped by visibility changes and stopped again by both
        // network callbacks.
        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        // The loading view starts visible and is hidden by either single-request callback.
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void initData() {
        mAdapter = new QuoteListAdapter();
        mQuoteList.setAdapter(mAdapter);
        // Fetched once here and used by each row's share button.
        myClipboard = (ClipboardManager) (getActivity().getSystemService(Context.CLIPBOARD_SERVICE));
    }

    private void initListener() {
        mRefreshLayout.setOnRefreshListener(this);
        mQuoteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pages only when scrolling has stopped on the last row, no request is running and
                // result exists; the null check also protects queryData's append branch, which
                // reads result. The 20 check uses the accumulated list: a first reply of 15 quotes
                // never pages, while once 20 or more are held each stop at the bottom asks for
                // more.
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == (view.getCount() - 1)
                        && view.getCount() > 0 && !isLoading && result != null && result.quotes.size() >= 20) {
                    queryData(mStockCode, true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Tapping the error view retries a full first-page load.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryData(mStockCode, false);
            }
        });
    }

    @Override
    public void onRefresh() {
        queryData(mStockCode, false);
    }

    private void queryData(String query, final boolean isAppend) {
        // The first %s takes the id of the last loaded quote when paging or an empty string for
        // the first page; the second takes the stock code.
        String model = "{\"quote\":[\"irm.s\",{\"last\":\"%s\", \"q\":\"%s\"}]}";
        final String requestKey;
        if (isAppend) {
            // The paging cursor is the id of the last quote held; the scroll listener only calls
            // this with a non-null result.
            long lastId = result.quotes.get(result.quotes.size() - 1).id;
            requestKey = String.format(Locale.getDefault(), model, lastId, query);
        } else {
            requestKey = String.format(Locale.getDefault(), model, "", query);
        }
        // Identical request strings hash to the same MD5 key, so repeated first-page loads share
        // one cache key while each page after a different last id gets its own.
        String cacheKey = StringUtil.toMd5(requestKey);

        NetClient.getInstance().sendRequest("QuoteFragment", cacheKey, true, requestKey, null, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String cacheKey, String module, String method, Map<String, String> params, String resultData) {
                QuoteResult temp = QuoteResult.parseJsonToResult(resultData);
                // A reply that fails to parse or has no quotes changes no data, but the indicators
                // below are still reset.
                if (null != temp && null != temp.quotes) {
                    if (isAppend) {
                        if (result == null) {
                            result = new QuoteResult();
                        }
                        result.quotes.addAll(temp.quotes);
                    } else {
                        // A first-page reply replaces the whole list, dropping any pages appended
                        // before it.
                        result = temp;
                        hasInit = true;
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Reset on every success, whether or not data changed, so the spinner and loading
                // view do not stay up.
                mRefreshLayout.setRefreshing(false);
                loadingDrawable.stop();
                mLoadingView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onFailed(String cacheKey, String module, String method, Map<String, String> params, int errCode, String errMsg) {
                // The error view replaces the list only when nothing is shown yet; with data
                // present a failure just ends the spinner and keeps the old rows.
                if (null != result && null != result.quotes && result.quotes.size() != 0) {
                    // 已经有数据
                    mErrorView.setVisibility(View.GONE);
                } else {
                    mErrorView.setVisibility(View.VISIBLE);
                }
                mRefreshLayout.setRefreshing(false);
                loadingDrawable.stop();
                mLoadingView.setVisibility(View.GONE);
                isLoading = false;
            }

            // The batch callbacks do nothing here; this fragment only sends single requests.
            @Override
            public void onSuccess(Map<String, String> cacheKeys, String module, Map<String, String> convertedRequestKeys, Map<String, String> params, Map<String, String> resultDatas) {

            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String module, Map<String, String> convertedRequestKeys, Map<String, String> params, int errCode, String errMsg) {

            }
        });

        // Marks the request as running; both single-request callbacks clear it.
        isLoading = true;
    }

    /**
     * Removes every <em> and </em> marker and colors the text that was between them, splitting on
     * </em> and then each piece on <em>. Example: a<em>bc</em>d becomes abcd; the first piece
     * gives plain a, so flag is 1, bc is colored from 1 to 3 and flag becomes 3; the last piece d
     * has no <em>, so flag moves to 4 and reading str[1] throws, which the empty catch swallows.
     * Spans already on the input are not carried over, since only its text is used.
     */
    private SpannableString addEMTagSpannable(SpannableString content) {
        String[] arrays = content.toString().split("</em>");
        SpannableString ssbConvertString = new SpannableString(content.toString().replaceAll("<em>", "")
                .replaceAll("</em>", ""));
        int flag = 0;
        for (String s : arrays) {
            try {
                String[] str = s.split("<em>");
                // flag counts positions in the tag-free string and must advance before the
                // possible exception so a trailing plain piece is still counted.
                flag = flag + str[0].length();
                ForegroundColorSpan filesSpan = new ForegroundColorSpan(Color.parseColor("#931905"));
                ssbConvertString.setSpan(filesSpan, flag, flag + str[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                flag = flag + str[1].length();
            } catch (Exception e) {
            }
        }
        return ssbConvertString;
    }

    private class QuoteListAdapter extends BaseAdapter {
        /**
         * Color of the clickable name-and-code prefix at the start of each question.
         */
        private int spanColor = Color.parseColor("#C7000A");

        @Override
        public int getCount() {
            // Every adapter method reads the fragment's shared result, so the list reflects
            // whatever the latest callback stored.
            return result != null && result.quotes != null ? result.quotes.size() : 0;
        }

        @Override
        public QuoteItem getItem(int i) {
            return result != null && result.quotes != null ? result.quotes.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the quote ids from the server rather than positions.
            return result != null && result.quotes != null ? result.quotes.get(i).id : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are inflated once and reused; the ViewHolder keeps their child views so
            // findViewById runs only for new rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_quote_list_item, null);
                viewHolder.questionText = (TextView) convertView.findViewById(R.id.quote_question_text);
                viewHolder.answerText = (TextView) convertView.findViewById(R.id.quote_answer_text);
                viewHolder.answerTime = (TextView) convertView.findViewById(R.id.quote_answer_date);
                viewHolder.shareButton = (ImageView) convertView.findViewById(R.id.share_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final QuoteItem item = getItem(position);
            if (item != null) {
                // Builds @name(code): where code is the symbol without its first two characters,
                // so symbol must have at least two characters; a symbol of length 8 contributes
                // its last 6.
                final String prefix = String.format(Locale.getDefault(), "@%s(%s): ", item.name, item.symbol.substring(2));
                SpannableString s = new SpannableString(prefix + item.q);
                // Tapping the prefix sets mIsOpenDetail before opening the detail page, so when
                // shown again the fragment neither resets the scroll nor reloads.
                CustomColorClickableSpan clickableSpan = new CustomColorClickableSpan(spanColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIsOpenDetail = true;
                        StockDetailActivity.openStackDetailActivity(getActivity(), item.symbol, item.name, item.tpl);
                    }
                });
                SpannableString question = addEMTagSpannable(s);
                // Applied after tag removal and covering exactly prefix.length() characters, so it
                // lines up only while the prefix itself contains no <em> markers.
                question.setSpan(clickableSpan, 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.questionText.setText(question);
                // Clickable spans get taps only when the TextView has a link-style movement
                // method; the transparent highlight keeps the tapped prefix from showing a
                // selection color.
                viewHolder.questionText.setMovementMethod(CustomColorLinkMovementMethod.getInstance());
                viewHolder.questionText.setHighlightColor(getResources().getColor(android.R.color.transparent));

                SpannableString s2 = new SpannableString(item.a);
                SpannableString answer = addEMTagSpannable(s2);
                viewHolder.answerText.setText(answer);

                viewHolder.answerTime.setText(DateUtil.getStringFromPubTime(item.atime, "yyyy-MM-dd HH:mm:ss"));

                // A new listener is set on each bind so a reused row copies its current item, not
                // the one it showed before.
                viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The copied text uses the raw question and answer, so any <em> markers in
                        // them are kept.
                        String text = prefix + item.q + "\n" + item.a;
                        ClipData myClip = ClipData.newPlainText("text", text);
                        myClipboard.setPrimaryClip(myClip);
                        showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            TextView questionText;
            TextView answerText;
            TextView answerTime;
            ImageView shareButton;
        }
    }
}
