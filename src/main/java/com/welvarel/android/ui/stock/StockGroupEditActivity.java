/*
 * Shows the user's stock groups in a drag-sortable list whose rows can be reordered, renamed or
 * deleted, and sends changes to the server through StockGroupController. The list is read from
 * LocalFocusStockManager at creation and again in onRestart, so groups added or renamed in
 * StockGroupAddActivity appear on return. Dragging reorders only the in-memory mGroupList, and
 * that order goes to the server only when the complete button is pressed. Deleting goes through a
 * confirm dialog: the row index is recorded in tRemoveIndex, the confirm button turns it into a
 * group name and sends the delete request, and onSuccess removes that name from the list.
 */
package com.welvarel.android.ui.stock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * 分组重新排序
 */
public class StockGroupEditActivity extends BaseActivity implements DragSortListView.DropListener,
        DragSortListView.RemoveListener, StockGroupController.StockGroupActionListener {

    private DragSortListView mDragList;
    private View mProgressContent;
    private AlertDialog mDeleteDialog;

    private GroupSortAdapter mAdapter;
    private ArrayList<LocalFocusGroup> mGroupList;
    /**
     * Index of the row picked for deletion, or -1 when none is picked. It is written by the swipe
     * remove callback and by each row's remove button, and read by the dialog's confirm button.
     */
    private int tRemoveIndex = -1;
    /**
     * Name of the group whose delete request was confirmed and sent, or null when none is pending.
     */
    private String mRemovingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_group_edit);
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The list object is replaced, and the adapter reads mGroupList on each call, so notifying
        // it is enough to show the reloaded groups.
        mGroupList = LocalFocusStockManager.getInstance().loadLocalFocusStock();
        mAdapter.notifyDataSetChanged();
    }


    private void initView() {
        mDragList = (DragSortListView) findViewById(R.id.group_sort_list);
        mProgressContent = findViewById(R.id.loading_content);
        mProgressContent.setVisibility(View.GONE);
    }

    private void initData() {
        mGroupList = LocalFocusStockManager.getInstance().loadLocalFocusStock();
        // The dialog is built once and reused for every delete. It must exist before any row can
        // ask for a removal.
        mDeleteDialog = getDeleteConfirmDialog();
        mAdapter = new GroupSortAdapter();
        mDragList.setAdapter(mAdapter);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.complete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names are collected in the current list order, including any drags made so far;
                // this is the order the sort request sends.
                ArrayList<String> groupNameList = new ArrayList<>();
                for (LocalFocusGroup group : mGroupList) {
                    groupNameList.add(group.name);
                }
                doRequest(StockGroupController.getInstance().sortStockGroup(groupNameList, StockGroupEditActivity.this));
            }
        });
        findViewById(R.id.group_edit_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add screen without an original name, so it runs in add mode. The new
                // group appears here through onRestart.
                startActivity(new Intent(StockGroupEditActivity.this, StockGroupAddActivity.class));
            }
        });

        mDragList.setDropListener(this);
        mDragList.setRemoveListener(this);
    }

    @Override
    public void drop(int from, int to) {
        // Moves the dragged group from position from to position to. With [A, B, C], drop(0, 2)
        // removes A to get [B, C] and then inserts it at 2 to get [B, C, A]. Because removal comes
        // first, to counts positions in the shortened list.
        LocalFocusGroup item = mGroupList.get(from);

        mGroupList.remove(from);
        mGroupList.add(to, item);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
        // DragSortListView calls this when a row is removed by gesture, but the group stays in
        // mGroupList until the server confirms the delete. Dismissing before show keeps a single
        // dialog on screen even if one was already open.
        tRemoveIndex = which;
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog.show();
        }
    }

    @Override
    public void onSuccess(int tag, Object entity) {
        // A delete result removes the group that was requested and resets the index to -1. The toast
        // below is shown for every success tag.
        if (tag == StockGroupController.TAG_LFG_DELETE && mRemovingName != null) {
            // Matching by name rather than by tRemoveIndex finds the right row even if the list
            // was dragged or reloaded after the delete was confirmed. Only the first match is
            // removed.
            for (int i = 0; i < mGroupList.size(); i++) {
                if (mRemovingName.equals(mGroupList.get(i).name)) {
                    mGroupList.remove(i);
                    break;
                }
            }
            mRemovingName = null;
            tRemoveIndex = -1;
            mProgressContent.setVisibility(View.GONE);
        } else if (tag == StockGroupController.TAG_LFG_SORT) {
            // After a successful sort, the order is reloaded from local storage and the screen
            // closes.
            mGroupList = LocalFocusStockManager.getInstance().loadLocalFocusStock();
            finish();
        }
        mAdapter.notifyDataSetChanged();
        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onFail(int tag, int statusCode, String error) {
        // Only delete and sort failures are handled here. The pending index is cleared, so the
        // next delete must pick a row again.
        if (tag == StockGroupController.TAG_LFG_DELETE || tag == StockGroupController.TAG_LFG_SORT) {
            showToast(error, Toast.LENGTH_SHORT);
            tRemoveIndex = -1;
            mProgressContent.setVisibility(View.GONE);
        }
    }


    private AlertDialog getDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_delete_group));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is captured now because the list may change before the response
                // arrives; onSuccess looks the group up by this name.
                mRemovingName = mGroupList.get(tRemoveIndex).name;
                doRequest(StockGroupController.getInstance().deleteStockGroup(mRemovingName, StockGroupEditActivity.this));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }


    private final class GroupSortAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mGroupList != null ? mGroupList.size() : 0;
        }

        @Override
        public String getItem(int position) {
            // Returns the group's name rather than the group object, so rows display and pass on
            // only the name.
            return mGroupList != null ? mGroupList.get(position).name : "";
        }

        @Override
        public long getItemId(int position) {
            // Ids follow the position, not the group, so they change whenever rows are dragged.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(StockGroupEditActivity.this).inflate(R.layout.layout_stock_group_edit_item, parent, false);
            }

            final String item = getItem(position);

            ((TextView) convertView.findViewById(R.id.group_edit_name)).setText(item);
            // Listeners are set on every bind because convertView is reused, which keeps the
            // captured item and position matching the row now shown. The rename handle opens
            // StockGroupAddActivity in rename mode with this name.
            convertView.findViewById(R.id.rename_handle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StockGroupAddActivity.openStockGroupRename(item, StockGroupEditActivity.this);
                }
            });

            convertView.findViewById(R.id.click_remove_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Takes the same path as the swipe remove: record the row, then show the
                    // confirm dialog.
                    tRemoveIndex = position;
                    if (mDeleteDialog != null) {
                        mDeleteDialog.dismiss();
                        mDeleteDialog.show();
                    }
                }
            });
            return convertView;
        }
    }
}
