/*
 * Shows a full-screen K-line chart for the stock code passed in the launching intent.
 * openGraphicDetail starts the activity with the "code" extra. onCreate reads that extra and
 * builds a K-line request model through StockDetailController, then sends it with doRequest. A
 * response body is parsed into entities and a last close for the chart view, and a failed request
 * shows a generic error toast.
 */
package com.welvarel.android.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.R;
import com.welvarel.android.api2.KBaseDataListener;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.StockDetailController;
import com.welvarel.android.graphic.kline.LandscapeKLineGraphic;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.model2.stock.StockDetailKLineResult;
import com.welvarel.android.storage.LocalCache;

public class LandscapeActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_landscape);
    final LandscapeKLineGraphic kline =
        (LandscapeKLineGraphic) findViewById(R.id.stock_kline_graphic);
    // getStringExtra returns null when the extra is absent, so this activity should be started
    // through openGraphicDetail, which sets the key.
    final String code = getIntent().getStringExtra("code");
    StockDetailKLineResult result =
        StockDetailController.getInstance().buildDetailKLineRequestModel(code,
            0, 0, 0L, 0, new BaseModelTransport.TransportCacheHitListener() {
              @Override public void onTransportCacheHit(LocalCache.CacheEntry cache) {

              }
            });
    doRequest(false, result,
        new KBaseDataListener<BaseModelTransport>(new Response.Listener<BaseModelTransport>() {
          @Override public void onResponse(BaseModelTransport baseModelTransport) {
            // A missing transport or body leaves the chart empty and shows no error toast.
            if (baseModelTransport != null && baseModelTransport.resultData != null) {
              // The response is parsed from the string form of resultData for the same code, with
              // an empty string as the last argument; a null parse result also leaves the chart
              // unchanged.
              StockDetailKLineResult result =
                  StockDetailKLineResult.parseJsonToResult(baseModelTransport.resultData.toString(),
                      code, "");
              if (result != null) {
                kline.setViewData(result.mEntities, result.mLastClose);
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError volleyError) {
            showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
          }
        }));
  }

  public static void openGraphicDetail(Context context, String code) {
    Intent intent = new Intent(context, LandscapeActivity.class);
    // The key must match the one read in onCreate.
    intent.putExtra("code", code);
    context.startActivity(intent);
  }
}
