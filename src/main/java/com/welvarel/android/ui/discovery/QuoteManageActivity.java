/*
 * Lets the user manage subscribed keywords. It loads the user's current subscriptions and a set of
 * hot keywords in one request and shows them as two tag lists. Typing a word, tapping a hot tag or
 * tapping a selected tag sends an add or remove request to the server. mSelectedTags is the local
 * copy of the subscriptions and changes only after the server reports success; it is then pushed
 * back into the selected list. The hot list shows only hot keywords that are not already
 * subscribed, so it is rebuilt after every load, add and remove.
 */
package com.welvarel.android.ui.discovery;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.model2.discovery.KeywordManageResult;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.text.StringUtil;
import com.welvarel.android.widget.ClearableEditText;
import com.welvarel.android.widget.tagview.TagListView;
import com.welvarel.android.widget.tagview.TagValue;
import com.welvarel.android.widget.tagview.TagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in three tag lists plus the views that show them; no state is saved across
 * recreation, so a new instance reloads everything from the server.
 */
public class QuoteManageActivity extends BaseActivity {

    private ClearableEditText mWordInput;
    private Button mSubscriberBtn;

    private TextView mNoKeywordText;

    private TagListView mSelectedTagList;

    private TagListView mHotTagList;

    private TextView mHotTagLabel;

    // 已选的标签集合
    private List<TagValue> mSelectedTags;

    // 热门标签集合
    private List<TagValue> mHotTags;

    // 显示的热门标签集合
    private List<TagValue> mHotShowTags;

    /**
     * Order matters: views must exist before requestData runs, because its callbacks write into
     * the tag lists and toggle view visibility.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_manage);

        initView();
        initData();
        initListener();
    }

    /**
     * 初始化视图
     */
    private void initView() {

        // The input's text is read on each subscribe tap, and the input is cleared after a
        // successful add.
        mWordInput = (ClearableEditText) findViewById(R.id.keywords_input_edit);

        mSubscriberBtn = (Button) findViewById(R.id.add_subscriber_btn);

        // Shown instead of the selected tag list whenever there are no subscriptions; the two
        // views are always swapped together.
        mNoKeywordText = (TextView) findViewById(R.id.no_keyword_text);

        mSelectedTagList = (TagListView) findViewById(R.id.selected_tag_list);
        mSelectedTagList.setTagViewTextColorRes(R.color.keyword_text_color);

        mHotTagList = (TagListView) findViewById(R.id.hot_tag_list);
        mHotTagList.setTagViewTextColorRes(R.color.keyword_text_color);

        mHotTagLabel = (TextView) findViewById(R.id.hot_tag_label);
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // All three lists are created before the request starts, since the callbacks append to
        // them rather than replace them.
        mSelectedTags = new ArrayList<>();
        mHotShowTags = new ArrayList<>();
        mHotTags = new ArrayList<>();

        // 获取已订阅的词列表和推荐列表
        requestData();
    }

    /**
     * 注册监听器
     */
    private void initListener() {

        // 添加订阅
        mSubscriberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty word shows the empty-input toast; a word already in mSelectedTags
                // (exact, case-sensitive match) shows the duplicate toast, and no request is sent
                // in either case.
                String keyword = mWordInput.getText().toString();
                if (!TextUtils.isEmpty(keyword) && !containsKeyword(keyword)) {
                    // The button is disabled before the request so repeated taps cannot send the
                    // same add twice; both addKeyWord callbacks turn it back on.
                    mSubscriberBtn.setEnabled(false);
                    mSubscriberBtn.setClickable(false);
                    addKeyWord(keyword);
                    hiddenKeyBoard();
                } else {
                    if (TextUtils.isEmpty(keyword))
                        showToast(getString(R.string.error_input_empty), Toast.LENGTH_SHORT);
                    else
                        showToast(getString(R.string.error_input_duplicate), Toast.LENGTH_SHORT);
                }
            }
        });

        // 删除订阅
        mSelectedTagList.setOnTagClickListener(new TagListView.OnTagClickListener() {
            @Override
            public void onTagClick(TagView view, TagValue key) {
                // Tapping a selected tag removes that subscription; the list is disabled until the
                // remove request answers.
                mSelectedTagList.setEnabled(false);
                mSelectedTagList.setClickable(false);
                removeKeyWord(key.getTitle());
            }
        });

        // 订阅标签
        mHotTagList.setOnTagClickListener(new TagListView.OnTagClickListener() {
            @Override
            public void onTagClick(TagView view, TagValue key) {
                // Hot tags are never already subscribed (refreshHotTagList filters them out), so
                // no duplicate check is needed before adding.
                mHotTagList.setEnabled(false);
                mHotTagList.setClickable(false);
                addKeyWord(key.getTitle());
            }
        });

        // 取消
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 获取已订阅和推荐列表
     */
    private void requestData() {
        // A JSON description that asks for both the hot list and the user's own list in one
        // request; its MD5 is passed as the request token.
        String manage_keyword_url = "{\"hotKeyword\":[\"irmkws.hot\"], \"myKeyword\":[\"irmkws.my\"]}";
        NetClient.getInstance().sendRequest(QuoteManageActivity.class.getSimpleName(), StringUtil.toMd5(manage_keyword_url), true, manage_keyword_url, null, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String tag, String token, String uri, Map<String, String> pairs,
                                  String response) {
                // A null parse result leaves both lists untouched, and the hot list stays empty
                // with its label unchanged.
                KeywordManageResult temp = KeywordManageResult.parseJsonToResult(response);
                if (temp != null) {
                    if (temp.mySubTags != null && temp.mySubTags.size() > 0) {
                        // Appended rather than replaced, so the selected list holds exactly what
                        // the server returned on this first load.
                        mSelectedTags.addAll(temp.mySubTags);
                        mSelectedTagList.setTags(mSelectedTags);
                        mSelectedTagList.setVisibility(View.VISIBLE);
                        mNoKeywordText.setVisibility(View.GONE);
                    } else {
                        mSelectedTagList.setVisibility(View.GONE);
                        mNoKeywordText.setVisibility(View.VISIBLE);
                    }
                }
                if (temp != null && temp.hotTags != null && temp.hotTags.size() > 0) {
                    // refreshHotTagList runs after mSelectedTags has been filled above, so hot
                    // keywords the user already follows are left out of the shown list.
                    mHotTags.addAll(temp.hotTags);
                    refreshHotTagList();
                }
            }

            @Override
            public void onFailed(String tag, String token, String uri, Map<String, String> pairs,
                                 int code, String msg) {
                showToast("获取订阅失败,请关闭本页面后重试", Toast.LENGTH_SHORT);
            }

            // The map-based callback variants do nothing on this screen.
            @Override
            public void onSuccess(Map<String, String> local_tags, String global_tag, Map<String, String> pairs,
                                  Map<String, String> requestKeyDict, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> local_tags, String global_tag, Map<String, String> pairs,
                                 Map<String, String> requestKeyDict, int code, String msg) {

            }
        });
    }

    /**
     * 添加订阅
     *
     * @param keyword 关键词
     */
    private void addKeyWord(final String keyword) {

        // The word travels as the "word" form field; the MD5 of the URI is used as the request
        // token.
        String uri = NetworkCommon.mergeUrl("/irm/kw/add");

        Map<String, String> pairs = new HashMap<>();
        pairs.put("word", keyword);
        NetClient.getInstance().doRequest(QuoteManageActivity.class.getSimpleName(), StringUtil.toMd5(uri), true, uri, pairs, new NetClient.NetResponseListener() {

            @Override
            public void onSuccess(String tag, String token, String uri, Map<String, String> pairs,
                                  String response) {
                // Controls are re-enabled before parsing, so they come back even if the response
                // is not valid JSON and the catch below runs.
                mSubscriberBtn.setEnabled(true);
                mSubscriberBtn.setClickable(true);
                mSelectedTagList.setEnabled(true);
                mHotTagList.setClickable(true);
                try {
                    JSONObject resJson = new JSONObject(response);
                    // optInt returns 0 when "code" is absent, so a JSON response without a code is
                    // treated as success; msg falls back to the default text when "msg" is absent.
                    int code = resJson.optInt("code");
                    String msg = resJson
                            .optString("msg", "请求失败,请稍后重试");

                    if (code != 0) {
                        showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        // The new tag is added locally only after the server accepts it, then both
                        // lists are redrawn so the word moves out of the hot list if it was there.
                        addKeywordToSet(keyword);
                        mSelectedTagList.setTags(mSelectedTags);
                        refreshHotTagList();
                        showToast("订阅成功", Toast.LENGTH_SHORT);
                        mWordInput.setText("");
                        // Handles the first subscription: if the empty-state text was showing, the
                        // selected list replaces it.
                        if (mNoKeywordText.getVisibility() == View.VISIBLE) {
                            mSelectedTagList.setVisibility(View.VISIBLE);
                            mNoKeywordText.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    Loger.e(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailed(String tag, String token, String uri, Map<String, String> pairs,
                                 int code, String msg) {
                mSubscriberBtn.setEnabled(true);
                mSubscriberBtn.setClickable(true);
                mSelectedTagList.setEnabled(true);
                mHotTagList.setClickable(true);
                showToast("订阅失败,请稍后重试", Toast.LENGTH_SHORT);
            }

            // Unused map-based variant of the add callback.
            @Override
            public void onSuccess(Map<String, String> local_tags, String global_tag, Map<String, String> pairs,
                                  Map<String, String> requestKeyDict, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> local_tags, String global_tag, Map<String, String> pairs,
                                 Map<String, String> requestKeyDict, int code, String msg) {

            }
        });

    }

    /**
     * 订阅列表中移除
     *
     * @param keyword 关键词
     */
    private void removeKeyWord(final String keyword) {

        // Same request shape as addKeyWord, sent to the remove endpoint.
        String uri = NetworkCommon.mergeUrl("/irm/kw/rm");

        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put("word", keyword);

        NetClient.getInstance().doRequest(QuoteManageActivity.class.getSimpleName(), StringUtil.toMd5(uri), true, uri, pairs, new NetClient.NetResponseListener() {

            @Override
            public void onSuccess(String tag, String token, String uri, Map<String, String> pairs,
                                  String response) {

                mSubscriberBtn.setEnabled(true);
                mSubscriberBtn.setClickable(true);
                mSelectedTagList.setEnabled(true);
                mHotTagList.setClickable(true);
                try {
                    JSONObject resJson = new JSONObject(response);
                    int code = resJson.optInt("code");
                    String msg = resJson
                            .optString("msg", "请求失败,请稍后重试");

                    if (code != 0) {
                        showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        // After removal, refreshHotTagList puts the word back into the shown hot
                        // tags if it is one of mHotTags.
                        removeKeywordFromSet(keyword);
                        mSelectedTagList.setTags(mSelectedTags);
                        refreshHotTagList();
                        showToast("删除成功", Toast.LENGTH_SHORT);

                        // Removing the last subscription swaps the list back to the empty-state
                        // text.
                        if (mSelectedTags.size() == 0) {
                            mSelectedTagList.setVisibility(View.GONE);
                            mNoKeywordText.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Loger.e(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailed(String tag, String head, String uri, Map<String, String> pairs,
                                 int code, String msg) {
                mSubscriberBtn.setEnabled(true);
                mSubscriberBtn.setClickable(true);
                mSelectedTagList.setEnabled(true);
                mHotTagList.setClickable(true);
                showToast("删除失败,请稍后重试", Toast.LENGTH_SHORT);
            }

            // Unused map-based variant of the remove callback.
            @Override
            public void onSuccess(Map<String, String> local_tags, String global_tag, Map<String, String> pairs,
                                  Map<String, String> requestKeyDict, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> local_tags, String global_tag, Map<String, String> pairs,
                                 Map<String, String> requestKeyDict, int code, String msg) {

            }
        });
    }

    /**
     * 判断已选的标签集合中是否包含该关键词
     *
     * @param keyword 关键词
     * @return 是否包含
     */
    private boolean containsKeyword(String keyword) {
        // Linear scan with String.equals, so "Stock" and "stock" count as different keywords; a
        // null or empty list gives false.
        boolean contains = false;
        if (mSelectedTags != null && mSelectedTags.size() > 0) {
            for (TagValue tag : mSelectedTags) {
                if (tag.getTitle().equals(keyword)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * 添加关键词到已选标签集合
     *
     * @param keyword 关键词
     */
    private void addKeywordToSet(String keyword) {
        // The id is derived from the keyword's hashCode, and the delete icon marks the tag as
        // tappable for removal, matching tags shown in the selected list.
        TagValue tag = new TagValue(keyword.hashCode(), keyword);
        tag.setLeftDrawableResId(R.drawable.tag_delete);
        mSelectedTags.add(tag);
    }

    /**
     * 从已选的标签集合中删除关键词
     *
     * @param keyword 关键词
     */
    private void removeKeywordFromSet(String keyword) {
        // Removes only the first tag whose title matches; duplicates after it stay.
        if (mSelectedTags != null && mSelectedTags.size() > 0) {
            for (TagValue tag : mSelectedTags) {
                if (tag.getTitle().equals(keyword)) {
                    // The break right after remove is required: continuing the for-each over an
                    // ArrayList after removing from it would throw
                    // ConcurrentModificationException.
                    mSelectedTags.remove(tag);
                    break;
                }
            }
        }
    }

    /**
     * 刷新热门标签列表
     */
    private void refreshHotTagList() {
        // Rebuilt from scratch each time, deriving the shown list from mHotTags minus
        // mSelectedTags. Example: hot [a, b, c] with selected [b] gives shown [a, c]; once a and c
        // are also subscribed the shown list is empty.
        mHotShowTags.clear();
        for (TagValue tag : mHotTags) {
            if (!containsKeyword(tag.getTitle())) {
                mHotShowTags.add(tag);
            }
        }
        mHotTagList.setTags(mHotShowTags);

        // With nothing left to show, the "hot" label is hidden too, so an empty section does not
        // keep its heading.
        if (mHotShowTags.size() == 0) {
            mHotTagLabel.setVisibility(View.GONE);
        } else {
            mHotTagLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏输入键盘
     */
    private void hiddenKeyBoard() {
        // The keyboard is dismissed using the input's window token, after a typed word has been
        // submitted.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mWordInput.getWindowToken(), 0);
    }
}
