/*
 * Builds a stock quote panel in two steps. setViewLayout parses a JSON layout string into a price
 * model and two lists of row data, and it creates one cell view for each row. setViewData later
 * fills those models with live values looked up by key and pushes them to the views. The price
 * model goes to the single StockDetailPriceView. Rows from "second_quote" become
 * StockDetailSecondPriceCell children of one container, and rows from "third_quote" become
 * StockDetailThirdPriceCell children of the other. The cell lists and data lists are shared by the
 * two methods and paired by index, so setViewLayout must run before setViewData has anything to
 * bind.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvarel.android.R;
import com.welvarel.android.model.stock.StockDetailPriceViewModel;
import com.welvarel.android.model.stock.StockDetailSecondPriceCellData;
import com.welvarel.android.model.stock.StockDetailSecondPriceCellModel;
import com.welvarel.android.model.stock.StockDetailThirdPriceCellData;
import com.welvarel.android.model.stock.StockDetailThirdPriceCellModel;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDetailQuoteView extends LinearLayout {
    private Context mContext;
    private StockDetailPriceView mPriceView;

    /**
     * Container that receives one StockDetailSecondPriceCell for each "second_quote" element;
     * mRightQuoteCells keeps the same cells in insertion order so setViewData can reach them by
     * index.
     */
    private LinearLayout mRightQuoteList;
    private List<StockDetailSecondPriceCell> mRightQuoteCells;
    /**
     * Container that receives one StockDetailThirdPriceCell for each "third_quote" element;
     * mDetailQuoteCells keeps the same cells in insertion order for index lookup in setViewData.
     */
    private LinearLayout mDetailQuoteList;
    private List<StockDetailThirdPriceCell> mDetailQuoteCells;

    /**
     * Price model built by setViewLayout; it stays null when the layout has no "price" object,
     * which makes setViewData skip the price view entirely.
     */
    private StockDetailPriceViewModel model;
    /**
     * Row data parsed from the layout. Both lists start empty, so setViewData loops zero times
     * before any layout is set, and each non-empty section in setViewLayout replaces its list with
     * a new one.
     */
    private List<StockDetailSecondPriceCellData> data1s = new ArrayList<>();
    private List<StockDetailThirdPriceCellData> data2s = new ArrayList<>();

    public StockDetailQuoteView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StockDetailQuoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StockDetailQuoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * All three constructors route here, so the price view and both containers are looked up from
     * the inflated layout before any public method can run.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_stock_detail_quote, this, true);
        mPriceView = (StockDetailPriceView) findViewById(R.id.stock_detail_price);

        mRightQuoteList = (LinearLayout) findViewById(R.id.simple_right_quote);
        mDetailQuoteList = (LinearLayout) findViewById(R.id.simple_detail_quote);
    }

    /**
     * Only the JSONObject constructor can throw here, because every other read uses the opt
     * methods, which return defaults instead of throwing. optString gives an empty string, optInt
     * gives 0 and optJSONObject/optJSONArray give null for absent keys. So a malformed string logs
     * and skips all parsing, while a well-formed one with missing sections simply leaves those
     * parts unbuilt.
     */
    public void setViewLayout(String layout) {
        try {
            JSONObject jsonObject = new JSONObject(layout);
            JSONObject priceJsonObject = jsonObject.optJSONObject("price");
            JSONArray rightQuoteJsonArray = jsonObject.optJSONArray("second_quote");
            JSONArray detailQuoteJsonArray = jsonObject.optJSONArray("third_quote");
            if (priceJsonObject != null) {
                model = new StockDetailPriceViewModel();
                model.key = priceJsonObject.optString("main_key");
                model.text = priceJsonObject.optString("main_text");
                // A missing size reads as 0, which the views treat as "keep the layout's size",
                // since they only apply sizes greater than 0.
                model.size = priceJsonObject.optInt("main_size");
                model.color = priceJsonObject.optString("main_color");
                // The price model's show-plus flags default to true when absent, unlike the cells'
                // show_plus2 below, which uses optBoolean without a fallback and so defaults to
                // false.
                model.showPlus = priceJsonObject.optBoolean("main_show_plus", true);

                model.second_key = priceJsonObject.optString("second_key");
                model.second_text = priceJsonObject.optString("second_text");
                model.second_size = priceJsonObject.optInt("second_size");
                model.second_color = priceJsonObject.optString("second_color");
                model.second_showPlus = priceJsonObject.optBoolean("second_show_plus", true);

                model.third_key = priceJsonObject.optString("third_key");
                model.third_text = priceJsonObject.optString("third_text");
                model.third_size = priceJsonObject.optInt("third_size");
                model.third_color = priceJsonObject.optString("third_color");
                model.third_showPlus = priceJsonObject.optBoolean("third_show_plus", true);

                model.fourth_key = priceJsonObject.optString("fourth_key");
                model.fourth_text = priceJsonObject.optString("fourth_text");
                model.fourth_size = priceJsonObject.optInt("fourth_size");
                model.fourth_color = priceJsonObject.optString("fourth_color");
                model.fourth_showPlus = priceJsonObject.optBoolean("fourth_show_plus", true);
            }
            // A section that is absent or has zero elements leaves the previous cell and data
            // lists untouched. Each call appends new cells to the container beside any already
            // present.
            if (rightQuoteJsonArray!=null && rightQuoteJsonArray.length()>0) {
                mRightQuoteCells = new ArrayList<>();
                data1s = new ArrayList<>();
                for (int i=0; i<rightQuoteJsonArray.length(); i++) {
                    // optJSONObject returns null when element i is not an object. A cell is still
                    // created and added for it, but no data entry is. setViewData pairs entries
                    // with cells by position from the first, so for [5, {…}] two cells are added
                    // and the single data entry is shown in the first cell.
                    final JSONObject quoteCellObj = rightQuoteJsonArray.optJSONObject(i);
                    StockDetailSecondPriceCell cell = new StockDetailSecondPriceCell(getContext());
                    if (quoteCellObj != null) {
                        StockDetailSecondPriceCellData u = new StockDetailSecondPriceCellData();
                        // cell1 and cell2 are parsed the same way; a missing one stays null, and
                        // both setViewData and the cell's setText skip a null model.
                        JSONObject cell1JsonObject = quoteCellObj.optJSONObject("cell1");
                        if (cell1JsonObject != null) {
                            u.cell1 = new StockDetailSecondPriceCellModel();
                            u.cell1.name = cell1JsonObject.optString("name");
                            u.cell1.size1 = cell1JsonObject.optInt("size1");
                            u.cell1.color1 = cell1JsonObject.optString("color1");
                            u.cell1.key = cell1JsonObject.optString("key");
                            u.cell1.text = cell1JsonObject.optString("text");
                            u.cell1.size2 = cell1JsonObject.optInt("size2");
                            u.cell1.color2 = cell1JsonObject.optString("color2");
                            // show_plus2 defaults to false when absent, so no "+" prefix is added
                            // unless the layout asks for it.
                            u.cell1.showPlus2 = cell1JsonObject.optBoolean("show_plus2");
                        }
                        JSONObject cell2JsonObject = quoteCellObj.optJSONObject("cell2");
                        if (cell2JsonObject != null) {
                            u.cell2 = new StockDetailSecondPriceCellModel();
                            u.cell2.name = cell2JsonObject.optString("name");
                            u.cell2.size1 = cell2JsonObject.optInt("size1");
                            u.cell2.color1 = cell2JsonObject.optString("color1");
                            u.cell2.key = cell2JsonObject.optString("key");
                            u.cell2.text = cell2JsonObject.optString("text");
                            u.cell2.size2 = cell2JsonObject.optInt("size2");
                            u.cell2.color2 = cell2JsonObject.optString("color2");
                            u.cell2.showPlus2 = cell2JsonObject.optBoolean("show_plus2");
                        }
                        data1s.add(u);
                    }
                    mRightQuoteList.addView(cell);
                    mRightQuoteCells.add(cell);
                }
            }
            // Same flow as the right-quote section, but each row carries up to three models and
            // becomes a StockDetailThirdPriceCell.
            if (detailQuoteJsonArray != null && detailQuoteJsonArray.length() > 0) {
                mDetailQuoteCells = new ArrayList<>();
                data2s = new ArrayList<>();
                for (int i=0; i<detailQuoteJsonArray.length(); i++) {
                    final JSONObject quoteCellObj = detailQuoteJsonArray.optJSONObject(i);
                    StockDetailThirdPriceCell cell = new StockDetailThirdPriceCell(getContext());
                    if (quoteCellObj != null) {
                        StockDetailThirdPriceCellData u = new StockDetailThirdPriceCellData();
                        JSONObject cell1JsonObject = quoteCellObj.optJSONObject("cell1");
                        if (cell1JsonObject != null) {
                            u.cell1 = new StockDetailThirdPriceCellModel();
                            u.cell1.name = cell1JsonObject.optString("name");
                            u.cell1.size1 = cell1JsonObject.optInt("size1");
                            u.cell1.color1 = cell1JsonObject.optString("color1");
                            u.cell1.key = cell1JsonObject.optString("key");
                            u.cell1.text = cell1JsonObject.optString("text");
                            u.cell1.size2 = cell1JsonObject.optInt("size2");
                            u.cell1.color2 = cell1JsonObject.optString("color2");
                            u.cell1.showPlus2 = cell1JsonObject.optBoolean("show_plus2");
                        }
                        JSONObject cell2JsonObject = quoteCellObj.optJSONObject("cell2");
                        if (cell2JsonObject != null) {
                            u.cell2 = new StockDetailThirdPriceCellModel();
                            u.cell2.name = cell2JsonObject.optString("name");
                            u.cell2.size1 = cell2JsonObject.optInt("size1");
                            u.cell2.color1 = cell2JsonObject.optString("color1");
                            u.cell2.key = cell2JsonObject.optString("key");
                            u.cell2.text = cell2JsonObject.optString("text");
                            u.cell2.size2 = cell2JsonObject.optInt("size2");
                            u.cell2.color2 = cell2JsonObject.optString("color2");
                            u.cell2.showPlus2 = cell2JsonObject.optBoolean("show_plus2");
                        }
                        JSONObject cell3JsonObject = quoteCellObj.optJSONObject("cell3");
                        if (cell3JsonObject != null) {
                            u.cell3 = new StockDetailThirdPriceCellModel();
                            u.cell3.name = cell3JsonObject.optString("name");
                            u.cell3.size1 = cell3JsonObject.optInt("size1");
                            u.cell3.color1 = cell3JsonObject.optString("color1");
                            u.cell3.key = cell3JsonObject.optString("key");
                            u.cell3.text = cell3JsonObject.optString("text");
                            u.cell3.size2 = cell3JsonObject.optInt("size2");
                            u.cell3.color2 = cell3JsonObject.optString("color2");
                            u.cell3.showPlus2 = cell3JsonObject.optBoolean("show_plus2");
                        }
                        data2s.add(u);
                    }
                    mDetailQuoteList.addView(cell);
                    mDetailQuoteCells.add(cell);
                }
            }
        } catch (JSONException e) {
            // A parse failure is logged and not rethrown, so the view keeps whatever model, cells
            // and data lists it had before the call.
            Loger.d("setViewLayout", e.getLocalizedMessage());
        }
        // Runs after both success and failure, so the view re-measures after cells have been
        // added.
        requestLayout();
    }

    /**
     * Copies each bound key's value from data into the models as text via toString, then pushes
     * the models to the views. A key with no value or a null value keeps its previous text.
     * A data list that setViewLayout has not built is empty and shows nothing.
     */
    public void setViewData(Map<String, Object> data) {
        // data must not be null, since every lookup calls data.get. Each key is read twice, once
        // to test for null and once to take the value, and the value's toString becomes the text;
        // for example, a Double 12.5 becomes "12.5".
        if (model != null) {
            if (data.get(model.key)!=null) {
                model.text = data.get(model.key).toString();
            }
            if (data.get(model.second_key)!=null) {
                model.second_text = data.get(model.second_key).toString();
            }
            if (data.get(model.third_key)!=null) {
                model.third_text = data.get(model.third_key).toString();
            }
            if (data.get(model.fourth_key)!=null) {
                model.fourth_text = data.get(model.fourth_key).toString();
            }
            // The whole model is pushed even when no key matched, so the price view is redrawn
            // with its previous texts.
            mPriceView.setText(model);
        }
        // count walks mRightQuoteCells in step with data1s. Both lists were built in the same
        // setViewLayout pass, and the cell list has at least as many entries, because every array
        // element adds a cell but only object elements add data.
        int count = 0;
        for (StockDetailSecondPriceCellData u : data1s) {
            if (u.cell1!=null && data.get(u.cell1.key) != null) {
                u.cell1.text = data.get(u.cell1.key).toString();
            }
            if (u.cell2!=null && data.get(u.cell2.key) != null) {
                u.cell2.text = data.get(u.cell2.key).toString();
            }
            mRightQuoteCells.get(count).setText(u);
            count++;
        }
        // Reset so the detail cells are indexed from the first one, independent of how many
        // right-quote rows there were.
        count = 0;
        for (StockDetailThirdPriceCellData u : data2s) {
            if (u.cell1!=null && data.get(u.cell1.key) != null) {
                u.cell1.text = data.get(u.cell1.key).toString();
            }
            if (u.cell2!=null && data.get(u.cell2.key) != null) {
                u.cell2.text = data.get(u.cell2.key).toString();
            }
            if (u.cell3!=null && data.get(u.cell3.key) != null) {
                u.cell3.text = data.get(u.cell3.key).toString();
            }
            mDetailQuoteCells.get(count).setText(u);
            count++;
        }
    }
}
