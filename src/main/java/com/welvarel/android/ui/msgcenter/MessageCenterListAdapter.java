/*
 * Builds each row of the message-center list from a shared list of message entities, recycling row
 * views through a ViewHolder that caches every child view. A row has a header (icon, publisher,
 * time and source) and then one of two bodies: up to three stock summaries when the entity's
 * template is "stocks" and it carries stock messages, or tag-aware text otherwise. Clicks on the
 * header, the stock blocks and the text tags open the publisher's message center or a stock detail
 * screen. The list is held by reference, so the owner changes it and then calls
 * notifyDataSetChanged.
 */
package com.welvarel.android.ui.msgcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model2.discovery.MessageEntity;
import com.welvarel.android.model2.discovery.StockMessage;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.utils.text.DateUtil;
import com.welvarel.android.widget.CustomTagTextView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessageCenterListAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<MessageEntity> mDiscovers;
	/**
	 * When true, tapping a row header opens the message center for that row's publisher; the
	 * message center screen itself passes false.
	 */
	private boolean mOpenDetail;
	
	public MessageCenterListAdapter(Context context, List<MessageEntity> discovers, boolean openDetail) {
		mContext = context;
		mDiscovers = discovers;
		mOpenDetail = openDetail;
	}
	
	public MessageCenterListAdapter(Context context, List<MessageEntity> discovers) {
		this(context, discovers, true);
	}
	
	@Override
	public int getCount() {
		return mDiscovers != null ? mDiscovers.size() : 0;
	}

	@Override
	public MessageEntity getItem(int position) {
		return mDiscovers != null ? mDiscovers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than message identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.layout_message_center_list_item, null);
			viewHolder.messageIcon = (ImageView) convertView.findViewById(R.id.message_icon);
			viewHolder.messageSource = (TextView) convertView.findViewById(R.id.message_target);
			viewHolder.messageInfo = (TextView) convertView.findViewById(R.id.message_time);
			viewHolder.messageContent = (CustomTagTextView) convertView.findViewById(R.id.viewstub_discover_text);
			
			
			viewHolder.stockContent = convertView.findViewById(R.id.viewstub_discover_stock);
			viewHolder.stock_message_area = convertView.findViewById(R.id.stock_message_area);
			viewHolder.stock_name = (TextView) convertView.findViewById(R.id.stock_name);
			viewHolder.stock_code = (TextView) convertView.findViewById(R.id.stock_code);
			viewHolder.stock_past = (TextView) convertView.findViewById(R.id.stock_past);
			viewHolder.stock_now = (TextView) convertView.findViewById(R.id.stock_now);
			viewHolder.stock_flow = (TextView) convertView.findViewById(R.id.stock_flow);
			
			viewHolder.stock_message_area2 = convertView.findViewById(R.id.stock_message_area2);
			viewHolder.stock_name2 = (TextView) convertView.findViewById(R.id.stock_name2);
			viewHolder.stock_code2 = (TextView) convertView.findViewById(R.id.stock_code2);
			viewHolder.stock_past2 = (TextView) convertView.findViewById(R.id.stock_past2);
			viewHolder.stock_now2 = (TextView) convertView.findViewById(R.id.stock_now2);
			viewHolder.stock_flow2 = (TextView) convertView.findViewById(R.id.stock_flow2);
			
			viewHolder.stock_message_area3 = convertView.findViewById(R.id.stock_message_area3);
			viewHolder.stock_name3 = (TextView) convertView.findViewById(R.id.stock_name3);
			viewHolder.stock_code3 = (TextView) convertView.findViewById(R.id.stock_code3);
			viewHolder.stock_past3 = (TextView) convertView.findViewById(R.id.stock_past3);
			viewHolder.stock_now3 = (TextView) convertView.findViewById(R.id.stock_now3);
			viewHolder.stock_flow3 = (TextView) convertView.findViewById(R.id.stock_flow3);
			
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every view is reset or rewritten from here on, because a recycled convertView still
		// shows the values of the row it last held.
		final MessageEntity entity = getItem(position);
		final String iconUrl = "http://stocknews.example/images/" +entity.icon;
		// The holder remembers which URL this row now wants, so a late image response for a row
		// that has since been recycled is ignored.
		viewHolder.iconUrl = iconUrl;
		// Clears the previous row's icon, so it doesn't linger while the new one loads.
		viewHolder.messageIcon.setImageDrawable(null);
		KApplication.getApplication().imageLoader.get(iconUrl, 
				new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// With Volley, an uncached image first calls back at once with a null
						// bitmap and later with the loaded one; both pass this check while the URL
						// still matches.
						if (iconUrl.equals(viewHolder.iconUrl)) {
							viewHolder.messageIcon.setImageBitmap(response.getBitmap());
						}
					}
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		viewHolder.messageSource.setText(entity.publisher);
		// Multiplying by 1000L keeps the product in long range before the date helper formats it;
		// the source name follows the time after the Chinese word for "from".
		viewHolder.messageInfo.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(entity.ptime * 1000L), "yyyy-MM-dd HH:mm:ss")
										+ "  来自" + entity.source);
		if(mOpenDetail){
			convertView.findViewById(R.id.message_header).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageCenterNativeActivity.startMessageCenterByTarget(mContext, entity.publisher);
				}
			});
		}
		// The stock body is used only when the template matches "stocks" in any letter case and at
		// least one stock message exists; a "stocks" entity with an empty list falls through to
		// the text body.
		if(entity.tpl.equalsIgnoreCase("stocks") && entity.stockMessage.size() > 0){
			viewHolder.messageContent.setVisibility(View.GONE);
			viewHolder.stockContent.setVisibility(View.VISIBLE);
			
			// 股票相关的设置
			final StockMessage message = entity.stockMessage.get(0);
			convertView.findViewById(R.id.stock_message_area).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StockDetailActivity.openStackDetailActivity(mContext, message.symbol, message.name, message.tpl);
				}
			});
			viewHolder.stock_name.setText(message.name);
			// Drops the first two characters of the symbol, so "xx123" shows as "123"; a symbol
			// shorter than two characters throws.
			viewHolder.stock_code.setText(message.symbol.substring(2));
			String newChangeStr = StockStatusHelper.formatStockPrice2(message.p_change) + "%";
			viewHolder.stock_past.setText(StockStatusHelper.formatStockPrice2(message.p_last) + "  " + newChangeStr);
			String changeStr = StockStatusHelper.formatStockPrice2(message.change) + "%";
			viewHolder.stock_now.setText(StockStatusHelper.formatStockPrice2(message.last) + "  " + changeStr);
			viewHolder.stock_now.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, message.change));
			// Net inflow is shown in units of ten thousand, marked with the Chinese unit
			// character: a netin of 123456 becomes 12.3456, formatted as "12.35".
			String flowStr = formatStockPrice(message.netin / 10000f) + "万";
			viewHolder.stock_flow.setText(flowStr);
			viewHolder.stock_flow.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, message.netin));
			
			// The second and third blocks are filled only when that many stock messages exist; any
			// beyond the third are not shown.
			if(entity.stockMessage.size() >= 2){
				
				final StockMessage message2 = entity.stockMessage.get(1);
				convertView.findViewById(R.id.stock_message_area2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StockDetailActivity.openStackDetailActivity(mContext, message2.symbol, message2.name, message2.tpl);
					}
				});
				viewHolder.stock_name2.setText(message2.name);
				viewHolder.stock_code2.setText(message2.symbol.substring(2));
				String newChangeStr2 = StockStatusHelper.formatStockPrice2(message2.p_change) + "%";
				viewHolder.stock_past2.setText(StockStatusHelper.formatStockPrice2(message2.p_last) + "  " + newChangeStr2);
				String changeStr2 = StockStatusHelper.formatStockPrice2(message2.change) + "%";
				viewHolder.stock_now2.setText(StockStatusHelper.formatStockPrice2(message2.last) + "  " + changeStr2);
				viewHolder.stock_now2.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, message2.change));
				String flowStr2 = formatStockPrice(message2.netin / 10000f) + "万";
				viewHolder.stock_flow2.setText(flowStr2);
				viewHolder.stock_flow2.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, message2.netin));
			}
			
			if(entity.stockMessage.size() >= 3){
				final StockMessage message3 = entity.stockMessage.get(2);
				convertView.findViewById(R.id.stock_message_area3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StockDetailActivity.openStackDetailActivity(mContext, message3.symbol, message3.name, message3.tpl);
					}
				});
				viewHolder.stock_name3.setText(message3.name);
				viewHolder.stock_code3.setText(message3.symbol.substring(2));
				String newChangeStr3 = StockStatusHelper.formatStockPrice2(message3.p_change) + "%";
				viewHolder.stock_past3.setText(StockStatusHelper.formatStockPrice2(message3.p_last) + "  " + newChangeStr3);
				String changeStr3 = StockStatusHelper.formatStockPrice2(message3.change) + "%";
				viewHolder.stock_now3.setText(StockStatusHelper.formatStockPrice2(message3.last) + "  " + changeStr3);
				viewHolder.stock_now3.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, message3.change));
				String flowStr3 = formatStockPrice(message3.netin / 10000f) + "万";
				viewHolder.stock_flow3.setText(flowStr3);
				viewHolder.stock_flow3.setTextColor(StockStatusHelper.getColorIntValueByState(mContext, message3.netin));
			}
			
			// Visibility is decided after filling, from the count alone, so a recycled row that
			// once showed three stocks hides the unused blocks: one message hides both, two hides
			// only the third, three or more shows both.
			if(entity.stockMessage.size() == 2){
				viewHolder.stock_message_area2.setVisibility(View.VISIBLE);
				viewHolder.stock_message_area3.setVisibility(View.GONE);
			}else if(entity.stockMessage.size() >= 3){
				viewHolder.stock_message_area2.setVisibility(View.VISIBLE);
				viewHolder.stock_message_area3.setVisibility(View.VISIBLE);
			}else {
				viewHolder.stock_message_area2.setVisibility(View.GONE);
				viewHolder.stock_message_area3.setVisibility(View.GONE);
			}
			
		}else {
			// 普通文本
			viewHolder.messageContent.setVisibility(View.VISIBLE);
			viewHolder.stockContent.setVisibility(View.GONE);
			viewHolder.messageContent.setText(entity.textMessage);
			viewHolder.messageContent.setListener(new CustomTagTextView.OnTagClickListener() {
				@Override
				public void onTagClicked(View view, String tagInfo) {
					// A tag is expected to carry attributes such as data-cmd="open-symbol" and
					// data-data="A|B|C"; the lazy (.*?) stops each value at its first closing
					// quote.
					Pattern pattern = Pattern.compile(cmdRegular);
					Matcher matcher = pattern.matcher(tagInfo);
					if (matcher.find()) {
						String cmd = matcher.group(1);
						if (cmd.equalsIgnoreCase("open-symbol")){
							pattern = Pattern.compile(valueRegular);
							matcher = pattern.matcher(tagInfo);
							if (matcher.find()) {
								String value = matcher.group(1);
								// Only a value with exactly three '|'-separated parts opens a
								// detail screen, and the parts are passed in the order first,
								// third, second: "A|B|C" gives symbol A, name C and template B,
								// matching the argument order used by the stock blocks.
								String[] vlist = value.split("\\|");
								if (vlist.length == 3) {
									StockDetailActivity.openStackDetailActivity(mContext, vlist[0], vlist[2], vlist[1]);
								}
							}
						}
					}
				}
			});
		}
			
		return convertView;
	}

	/**
	 * Returns the value rounded to two decimals with DecimalFormat "0.00" (half-even by default),
	 * e.g. 3.14159 gives "3.14"; if formatting throws, the plain String.valueOf text is returned
	 * instead.
	 */
	private String formatStockPrice(float price){
		String ret = String.valueOf(price);
        DecimalFormat df = new DecimalFormat("0.00");
        double d = price;
        try{
            ret = df.format(d);
        }catch (Exception e){
        }
        return ret;
	}
	
	/**
	 * Patterns are compiled again on every tag click; group 1 of each captures the quoted
	 * attribute value.
	 */
	private String cmdRegular = "data-cmd=\"(.*?)\"";
	private String valueRegular = "data-data=\"(.*?)\"";
	
	/**
	 * Caches a row's child views so that a recycled row skips findViewById; iconUrl is the only
	 * state it holds that is not a view.
	 */
	class ViewHolder{
		ImageView messageIcon;
		String iconUrl;
		TextView messageSource;
		TextView messageInfo;
		CustomTagTextView messageContent;
		
		View stockContent;
		// 股票相关的
		View stock_message_area;
		TextView stock_name;
		TextView stock_code;
		TextView stock_past;
		TextView stock_now;
		TextView stock_flow;
		
		View stock_message_area2;
		TextView stock_name2;
		TextView stock_code2;
		TextView stock_past2;
		TextView stock_now2;
		TextView stock_flow2;
		
		View stock_message_area3;
		TextView stock_name3;
		TextView stock_code3;
		TextView stock_past3;
		TextView stock_now3;
		TextView stock_flow3;
	}

}
