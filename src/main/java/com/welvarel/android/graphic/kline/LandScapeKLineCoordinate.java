/*
 * Inflates a layout holding a chart view, a crosshair overlay, a type label that opens a selection
 * dialog, and two zoom buttons, then wires them together. Data, loading, refresh and more-data
 * calls are forwarded to the chart view. The overlay gets this layout as its coordinate, so it can
 * map a touch x to a line x through getLineX. The overlay's visibility follows the OnCrossListener
 * pair: each ACTION_DOWN seen in onInterceptTouchEvent shows it, and the overlay's lift handling
 * calls onCrossDismiss to hide it. Choosing a different entry in the dialog updates the label and
 * notifies the OnFQChangedListener.
 */
package com.welvarel.android.graphic.kline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.model.graphic.kline.KLineEntity;

import java.util.List;

public class LandScapeKLineCoordinate extends RelativeLayout implements LandscapeKLineCross.OnCrossListener {

    private LandscapeKLineGraphic mKlineGraphic;

    private LandscapeKLineCross mKlineCross;

    private TextView mFQTextBtn;

    private ImageView mPlusBtn;

    private ImageView mMinusBtn;

    /**
     * An entry's position in this array is the index passed to onFQChanged, and the chosen string
     * becomes the label text.
     */
    private String[] mFQTypes =
            new String[]{"前复权", "后复权", "不复权"};

    public LandScapeKLineCoordinate(Context context) {
        super(context);
        // Clears the ViewGroup skip-draw flag so this layout's own draw pass runs.
        setWillNotDraw(false);
        init(context);
    }

    public LandScapeKLineCoordinate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init(context);
    }

    public LandScapeKLineCoordinate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        init(context);
    }


    private void init(Context context) {
        // Inflating with attach set to true must come first, because initView finds the children
        // here and initData and initListener then use them.
        LayoutInflater.from(context).inflate(R.layout.view_landscape_kline_coordinate, this, true);
        initView();
        initData();
        initListener();
    }

    public interface OnFQChangedListener {
        void onFQChanged(int index);
    }

    private OnFQChangedListener fqListener;

    public void setFQChangedListener(OnFQChangedListener listener) {
        fqListener = listener;
    }

    private void initView() {
        mKlineGraphic = (LandscapeKLineGraphic) findViewById(R.id.landscape_kline_view);
        mKlineCross = (LandscapeKLineCross) findViewById(R.id.landscape_kline_cross);
        mFQTextBtn = (TextView) findViewById(R.id.landscape_kline_fq);

        mPlusBtn = (ImageView) findViewById(R.id.kline_plus_btn);
        mMinusBtn = (ImageView) findViewById(R.id.kline_minus_btn);
    }

    private void initData() {
        // Without this link the overlay's onDraw has no coordinate and draws nothing, since it
        // maps the touch x through getLineX.
        mKlineCross.setCoordinate(this);
        mKlineCross.setCrossXListener(new LandscapeKLineCross.OnCrossXChangedListener() {
            @Override
            public void onCrossXChanged(float crossX) {
            }
        });
    }

    public int fqState;

    private void initListener() {
        mKlineCross.setCrossListener(this);

        // The plus and minus buttons pass equal and opposite zoom steps to the chart view.
        mPlusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mKlineGraphic.setViewZoom(2f);
            }
        });

        mMinusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mKlineGraphic.setViewZoom(-2f);
            }
        });

        mFQTextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("请选择复权类型");
                builder.setItems(mFQTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the entry already shown does nothing, and with no listener set
                        // the label also stays unchanged. With the current label 前复权, a pick at
                        // index 1 sets the label to 后复权 and calls onFQChanged(1).
                        if (!mFQTextBtn.getText().toString().equals(mFQTypes[which])) {
                            if (fqListener != null) {
                                mFQTextBtn.setText(mFQTypes[which]);
                                fqListener.onFQChanged(which);
                            }
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * This and the following setters forward straight to the chart view.
     */
    public void setKLineData(List<KLineEntity> data, float last) {
        mKlineGraphic.setViewData(data, last);
    }

    public void appendKLineData(List<KLineEntity> data, float last) {
        mKlineGraphic.appendViewData(data, last);
    }

    public void setLoading(boolean action) {
        mKlineGraphic.setLoading(action);
    }

    public void setRefreshing(boolean action) {
        mKlineGraphic.setRefreshing(action);
    }

    /**
     * Called by the overlay in its onDraw to turn a touch x into the x of the drawn line.
     */
    public float getLineX(float currentX) {
        return mKlineGraphic.getLineX(currentX);
    }

    public void setRefreshListener(LandscapeKLineGraphic.OnRefreshListener listener) {
        mKlineGraphic.setRefreshListener(listener);
    }

    public void setHasMoreData(boolean action) {
        mKlineGraphic.setHasMoreData(action);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new touch shows the cross that the last lift hid, so the cross takes this gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) onCrossShow();
        // Interception is left to the default behavior; showing the overlay does not change it.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onCrossShow() {
        mKlineCross.setVisibility(VISIBLE);
    }

    @Override
    public void onCrossDismiss() {
        mKlineCross.setVisibility(GONE);
    }
}
