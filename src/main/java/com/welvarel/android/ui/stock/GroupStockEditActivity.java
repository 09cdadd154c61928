/*
 * Lets the user reorder, select, move and delete the stocks of one watch group that arrives in the
 * launch intent, and sends the changes through StockGroupController. The group's stock list is
 * held in mStockList and shown by the inner adapter in a DragSortListView. Drags and each row's
 * top button reorder that list in place, while the checkboxes fill mSelectStock. Move goes through
 * a group picker started for result, delete goes through a confirm dialog, and complete sends the
 * whole ordering as a sort request. Controller results come back to onSuccess or onFail by tag: a
 * move or delete prunes the list, and a sort closes the screen.
 */
package com.welvarel.android.ui.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.utils.SystemUtil;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Locale;

public class GroupStockEditActivity extends BaseActivity implements DragSortListView.DropListener, StockGroupController.StockGroupActionListener {
    public static final String INTENT_PARAM_STOCK_GROUP = "INTENT_PARAM_STOCK_GROUP";

    /**
     * Request code that onActivityResult matches to recognise the return from the group picker.
     */
    private static final int REQUEST_CODE_SELECT_GROUP = 0X1230;//选择组的返回

    /**
     * mStockList is the ordered list that is shown and sent on save. mSelectStock holds the
     * checked entries as the same objects, so the contains checks in getView and the removals in
     * onSuccess line up with it.
     */
    private ArrayList<LocalFocusStock> mStockList, mSelectStock;
    private DragSortListView mDragList;
    private GroupStockEditAdapter mAdapter;
    private View mProgressContent;
    private TextView mSelectAllBtn, mStockMove, mStockDelete;
    private AlertDialog mDeleteDialog;
    private TextView mTitle;

    /**
     * The group from the intent; its name identifies the source group in the sort, move and delete
     * requests.
     */
    private LocalFocusGroup mGroup;

    private AnimationDrawable loadingDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_stock_edit);

        // Order matters: initView finds the views that initData fills and initListener wires.
        // initData must also create mSelectStock and the adapter before any listener can fire.
        initView();

        initData();

        initListener();
    }

    private void initView() {
        mDragList = (DragSortListView) findViewById(R.id.stock_sort_list);
        mProgressContent = findViewById(R.id.loading_content);
        ImageView img = (ImageView) findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(this);
        img.setBackgroundDrawable(loadingDrawable);
        // The loading overlay starts hidden, and each controller callback for these requests hides
        // it again.
        mProgressContent.setVisibility(View.GONE);
        mSelectAllBtn = (TextView) findViewById(R.id.stock_edit_all);
        mStockMove = (TextView) findViewById(R.id.stock_edit_move);
        mStockDelete = (TextView) findViewById(R.id.stock_edit_delete);
        mTitle = (TextView) findViewById(R.id.edit_stock_title);
    }

    private void initData() {
        mGroup = (LocalFocusGroup) getIntent().getSerializableExtra(INTENT_PARAM_STOCK_GROUP);
        mAdapter = new GroupStockEditAdapter();
        mDragList.setAdapter(mAdapter);
        mSelectStock = new ArrayList<>();
        mDeleteDialog = getDeleteConfirmDialog();

        // If the group has no stock list, an empty list is used, so the adapter and the listeners
        // never see null. Otherwise the group's own list is edited in place.
        LocalFocusGroup gp = (LocalFocusGroup) getIntent().getSerializableExtra(INTENT_PARAM_STOCK_GROUP);
        mStockList = gp.stocks != null ? gp.stocks : new ArrayList<LocalFocusStock>();

        mTitle.setText(gp.name);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.complete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current ordering of mStockList under the group's name. On success,
                // onSuccess shows a toast and finishes the screen.
                doRequest(StockGroupController.getInstance()
                        .sortFocusStock(mStockList, mGroup.name, GroupStockEditActivity.this));
            }
        });

        mSelectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles select-all: if any stock is unchecked, every stock is selected;
                // otherwise the selection is cleared. With 3 stocks and 1 checked, all 3 become
                // selected and the button changes to its cancel label. With an empty list, 0 < 0
                // fails, so the selection is cleared and the button still shows the cancel label.
                if (mSelectStock.size() < mStockList.size()) {
                    mSelectStock.clear();
                    mSelectStock.addAll(mStockList);
                } else {
                    mSelectStock.clear();
                }
                if (mSelectStock.size() < mStockList.size()) {
                    mSelectAllBtn.setText(getString(R.string.group_edit_select_all));
                } else {
                    mSelectAllBtn.setText(getString(R.string.title_btn_cancel));
                }
                // The move and delete labels carry the selection count: with 3 selected, the move
                // label is followed by "(3)". With nothing selected they go back to plain text.
                if (mSelectStock.size() > 0) {
                    mStockMove.setText(String.format(Locale.getDefault(), getString(R.string.group_edit_move) + "(%d)", mSelectStock.size()));
                    mStockDelete.setText(String.format(Locale.getDefault(), getString(R.string.group_edit_delete) + "(%d)", mSelectStock.size()));
                } else {
                    mStockMove.setText(getString(R.string.group_edit_move));
                    mStockDelete.setText(getString(R.string.group_edit_delete));
                }
                // Redraws the list so every row's checkbox is re-derived from mSelectStock in
                // getView.
                mAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.stock_edit_move).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection only a toast is shown. Otherwise the group picker opens, and
                // its answer is handled in onActivityResult.
                if (mSelectStock.size() == 0) {
                    showToast(getString(R.string.error_no_select_stocks), Toast.LENGTH_SHORT);
                } else {
                    //跳转到选择组界面
                    startActivityForResult(new Intent(GroupStockEditActivity.this, StockGroupSelectActivity.class), REQUEST_CODE_SELECT_GROUP);
                }
            }
        });

        findViewById(R.id.stock_edit_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectStock.size() == 0) {
                    showToast(getString(R.string.error_no_select_stocks), Toast.LENGTH_SHORT);
                } else if (mDeleteDialog != null) {
                    mDeleteDialog.dismiss();
                    mDeleteDialog.show();
                }
            }
        });

        mDragList.setDropListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's return with result code 8496 is acted on; the chosen group name
        // arrives as a string extra.
        if (requestCode == REQUEST_CODE_SELECT_GROUP && resultCode == 8496) {
            String group = data.getStringExtra("INTENT_PARA_GROUP_NAME");
            // No request is sent for an empty name or for the current group. mSelectStock itself
            // is passed, and after success onSuccess removes those stocks from this screen's list.
            if (!TextUtils.isEmpty(group) && !mGroup.name.equals(group)) {
                doRequest(StockGroupController.getInstance().moveFocusStock(mSelectStock, mGroup.name, group, this));
            }
        }
    }

    private AlertDialog getDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_delete_stock));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(
                getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete request gets a new ArrayList copied from mSelectStock, so
                        // clearing the selection later does not change the list handed over.
                        doRequest(StockGroupController.getInstance()
                                .deleteFocusStock(new ArrayList<LocalFocusStock>(mSelectStock), mGroup.name, GroupStockEditActivity.this));
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * DragSortListView calls this when a drag ends, and it moves the item from one index to the
     * other. For [A, B, C] with from 0 and to 2, removing A leaves [B, C], and inserting at 2
     * gives [B, C, A].
     */
    @Override
    public void drop(int from, int to) {
        LocalFocusStock item = mStockList.get(from);
        mStockList.remove(from);
        mStockList.add(to, item);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles controller success by tag. A sort closes the screen. A move or delete drops the
     * selected stocks from the list, clears the selection, resets the move and delete labels and
     * redraws. Other tags are ignored.
     */
    @Override
    public void onSuccess(int tag, Object entity) {
        if (tag == StockGroupController.TAG_LFS_SORT) {
            showToast(getString(R.string.group_edit_save_success), Toast.LENGTH_SHORT);
            mProgressContent.setVisibility(View.GONE);
            finish();
        } else if (tag == StockGroupController.TAG_LFS_MOVE || tag == StockGroupController.TAG_LFS_DELETE) {
            // List.remove(Object) matches by equals and removes the first equal entry for each
            // selected stock.
            for (LocalFocusStock stock : mSelectStock) {
                mStockList.remove(stock);
            }
            mSelectStock.clear();

            mStockMove.setText(getString(R.string.group_edit_move));
            mStockDelete.setText(getString(R.string.group_edit_delete));
            mAdapter.notifyDataSetChanged();
            mProgressContent.setVisibility(View.GONE);
        }
    }

    /**
     * Failures for the same three tags show the controller's message and hide the loading overlay.
     * The list and the selection stay as they were, so the action can be tried again.
     */
    @Override
    public void onFail(int tag, int errCode, String msg) {
        if (tag == StockGroupController.TAG_LFS_DELETE
                || tag == StockGroupController.TAG_LFS_SORT
                || tag == StockGroupController.TAG_LFS_MOVE) {
            showToast(msg, Toast.LENGTH_SHORT);
            mProgressContent.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for other screens: it puts the group into the intent as a Serializable extra
     * under INTENT_PARAM_STOCK_GROUP, which initData reads back.
     */
    public static void openGroupStockEditActivity(Context from, LocalFocusGroup group) {
        Intent intent = new Intent(from, GroupStockEditActivity.class);
        intent.putExtra(INTENT_PARAM_STOCK_GROUP, group);
        from.startActivity(intent);
    }


    /**
     * Adapter over mStockList that draws each stock row and turns row taps into selection changes.
     * Positions are list indices and also serve as item ids.
     */
    private final class GroupStockEditAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mStockList != null ? mStockList.size() : 0;
        }

        @Override
        public LocalFocusStock getItem(int position) {
            return mStockList != null ? mStockList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows look up their child views once and store them in the view's tag; recycled
            // rows reuse the stored holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(GroupStockEditActivity.this)
                        .inflate(R.layout.layout_group_stock_edit_item, parent, false);
                holder.check = (CheckBox) convertView.findViewById(R.id.group_edit_checkbox);
                holder.name = (TextView) convertView.findViewById(R.id.group_edit_name);
                holder.code = (TextView) convertView.findViewById(R.id.group_edit_code);

                holder.notify = (ImageView) convertView.findViewById(R.id.notify_handle);
                holder.top = (ImageView) convertView.findViewById(R.id.top_handle);
                holder.content = convertView.findViewById(R.id.group_edit_content);

                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            final ViewHolder viewHolder = holder;
            final LocalFocusStock item = getItem(position);
            if (item != null) {
                // For templates containing "US", the two text views swap roles: the first shows
                // the code with its first two characters dropped, and the second shows the name.
                // Other templates show the name first. Empty values, and codes of two characters
                // or fewer, show "--". For example, the code "ab1234" is shown as "1234".
                if (!TextUtils.isEmpty(item.template) && item.template.contains("US")) {
                    if (!TextUtils.isEmpty(item.code) && item.code.length() > 2) {
                        holder.name.setText(item.code.substring(2));
                    } else {
                        holder.name.setText("--");
                    }
                    if (!TextUtils.isEmpty(item.name)) {
                        holder.code.setText(item.name);
                    } else {
                        holder.code.setText("--");
                    }
                } else {
                    if (!TextUtils.isEmpty(item.name)) {
                        holder.name.setText(item.name);
                    } else {
                        holder.name.setText("--");
                    }
                    if (!TextUtils.isEmpty(item.code) && item.code.length() > 2) {
                        holder.code.setText(item.code.substring(2));
                    } else {
                        holder.code.setText("--");
                    }
                }

                // Checkbox state is recomputed from mSelectStock on every bind, because a recycled
                // row may still show another stock's state.
                holder.check.setChecked(mSelectStock.contains(item));
                // A tap on the checkbox itself has already toggled it, so doItemClick only syncs
                // the selection. A tap on the row content toggles the box by hand first.
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doItemClick(position, viewHolder);
                    }
                });

                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = viewHolder.check.isChecked();
                        viewHolder.check.setChecked(!isChecked);
                        doItemClick(position, viewHolder);
                    }
                });

                holder.notify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //TODO 提醒
                    }
                });
                // Pins the stock by moving it to index 0. Its selection is kept because
                // mSelectStock still holds the same object.
                holder.top.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //置顶
                        mStockList.remove(item);
                        mStockList.add(0, item);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            return (convertView);
        }

        /**
         * Brings mSelectStock in line with the row's checkbox: it adds the stock when the box is
         * checked and the stock is missing, and removes it when the box is unchecked and the stock
         * is present. Repeated calls therefore add no duplicates. It then refreshes the
         * select-all, move and delete labels the same way the select-all handler does.
         */
        private void doItemClick(int position, ViewHolder viewHolder) {
            LocalFocusStock item = mAdapter.getItem(position);
            if (item != null) {
                if (!viewHolder.check.isChecked() && mSelectStock.contains(item)) {
                    mSelectStock.remove(item);
                    viewHolder.check.setChecked(false);
                } else if (viewHolder.check.isChecked() && !mSelectStock.contains(item)) {
                    mSelectStock.add(item);
                    viewHolder.check.setChecked(true);
                }

                if (mSelectStock.size() < mStockList.size()) {
                    mSelectAllBtn.setText(getString(R.string.group_edit_select_all));
                } else {
                    mSelectAllBtn.setText(getString(R.string.title_btn_cancel));
                }
                if (mSelectStock.size() > 0) {
                    mStockMove.setText(String.format(Locale.getDefault(), getString(R.string.group_edit_move) + "(%d)", mSelectStock.size()));
                    mStockDelete.setText(String.format(Locale.getDefault(), getString(R.string.group_edit_delete) + "(%d)", mSelectStock.size()));
                } else {
                    mStockMove.setText(R.string.group_edit_move);
                    mStockDelete.setText(R.string.group_edit_delete);
                }
            }
        }
    }

    /**
     * Cached child views of one row, stored as that row view's tag.
     */
    private class ViewHolder {
        public TextView name, code;
        public CheckBox check;
        public ImageView notify, top;
        public View content;
    }
}
