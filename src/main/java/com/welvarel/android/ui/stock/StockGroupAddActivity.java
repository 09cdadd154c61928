/*
 * Lets the user type a stock group name and either create a new group or rename an existing one,
 * depending on whether an original name arrived in the launching Intent. onCreate inflates the
 * layout and then calls initView, initData and initListener in that order, because each later step
 * uses the views found earlier. The complete button sends an add or rename request through
 * StockGroupController with this activity as listener. onSuccess shows a toast and closes the
 * screen, and onFail shows the error while keeping the screen open.
 */
package com.welvarel.android.ui.stock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.utils.text.StringUtil;

import java.util.Locale;

public class StockGroupAddActivity extends BaseActivity implements StockGroupController.StockGroupActionListener {

    /**
     * Extra key carrying the current group name; its presence switches the screen into rename
     * mode.
     */
    public static final String INTENT_PARAM_ORIG_NAME = "INTENT_PARAM_ORIG_NAME";

    private TextView mTitle;
    private EditText mNameInput;
    private TextView mNameHint;

    /**
     * Set only by initData; it chooses between the add and rename requests when the complete
     * button is pressed.
     */
    private boolean isRename = false;
    private String originalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_group_add);
        initView();
        initData();
        initListener();
    }


    private void initView() {
        mTitle = (TextView) findViewById(R.id.group_name_title);
        mNameInput = (EditText) findViewById(R.id.group_name_input);
        mNameHint = (TextView) findViewById(R.id.group_name_hint);
    }

    private void initData() {
        // The literal key equals the value of INTENT_PARAM_ORIG_NAME, so names put by
        // openStockGroupRename are read here. A missing or empty extra keeps add mode, with the
        // default title and an empty field. The name is also kept in the field so the rename
        // request can identify the old group after the user edits the text.
        String originalName = getIntent().getStringExtra("INTENT_PARAM_ORIG_NAME");
        if (!TextUtils.isEmpty(originalName)) {
            isRename = true;
            mTitle.setText(getString(R.string.title_rename_group));
            mNameInput.setText(originalName);
            this.originalName = originalName;
        }
    }

    private void initListener() {
        mNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String name = mNameInput.getText().toString();
                int inputLength = StringUtil.getStringUnicodeLength(name);
                //单位换算成字符
                int shownLength;
                // The length from StringUtil is halved and rounded up for display against the
                // limit of 6. For example, 5 gives 3/6 and 4 gives 2/6.
                if (inputLength % 2 != 0) {
                    shownLength = inputLength / 2 + 1;
                } else {
                    shownLength = inputLength / 2;
                }
                mNameHint.setText(String.format(Locale.getDefault(), "%d/6", shownLength));
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.complete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mNameInput.getText().toString();
                // Empty input is rejected locally with a field error, and no request is sent.
                if (TextUtils.isEmpty(name)) {
                    mNameInput.setError(getString(R.string.error_input_empty));
                    return;
                }

                if (!isRename) {
                    doRequest(StockGroupController.getInstance().addFocusStockGroup(name, StockGroupAddActivity.this));
                } else {
                    doRequest(StockGroupController.getInstance().renameFocusStockGroup(originalName, name, StockGroupAddActivity.this));
                }
            }
        });
    }

    /**
     * Opens this screen in rename mode. The name becomes the field's initial text and is the old
     * name sent in the rename request.
     */
    public static void openStockGroupRename(String originalName, Context context) {
        Intent intent = new Intent(context, StockGroupAddActivity.class);
        intent.putExtra(INTENT_PARAM_ORIG_NAME, originalName);
        context.startActivity(intent);
    }

    @Override
    public void onSuccess(int tag, Object entity) {
        String msg = "%s成功！";
        // The result tag tells which request finished, so the toast names the add or rename action
        // before the screen closes.
        if (tag == StockGroupController.TAG_LFG_ADD) {
            msg = String.format(Locale.getDefault(), msg, getString(R.string.group_edit_add));
        } else if (tag == StockGroupController.TAG_LFG_CHANGE_NAME) {
            msg = String.format(Locale.getDefault(), msg, getString(R.string.group_edit_rename));
        }
        showToast(msg, Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onFail(int tag, int statusCode, String error) {
        // Failures with other tags are ignored, and the screen stays open so the user can try
        // again.
        if (tag == StockGroupController.TAG_LFG_CHANGE_NAME || tag == StockGroupController.TAG_LFG_ADD) {
            showToast(error, Toast.LENGTH_SHORT);
        }
    }
}
