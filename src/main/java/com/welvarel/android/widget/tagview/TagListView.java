/*
 * Lays out tag views left to right and wraps to a new row when the next one would pass the right
 * padding. setTags rebuilds the children from a list; onMeasure walks them to find the height the
 * rows need, and onLayout repeats the same walk to place them, so the two wrap rules must stay
 * identical or children land outside the measured area.
 */
package com.welvarel.android.widget.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 标签列表：每个 {@link TagValue} 显示为一个 {@link TagView}，按行排列、排满自动换行。
 * 点击标签时回调 {@link OnTagClickListener}；列表既不 enabled 也不 clickable 时不响应点击。
 */
public class TagListView extends ViewGroup {

	private int mSpacing;
	private int mTextColorRes;
	private OnTagClickListener mListener;

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gap between tags and between rows is 8dp, e.g. 16 pixels at density 2.
		mSpacing = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public void setTagViewTextColorRes(int colorRes) {
		mTextColorRes = colorRes;
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mListener = listener;
	}

	/**
	 * Rebuilds all tag views from the list, which callers change and pass in again.
	 */
	public void setTags(List<TagValue> tags) {
		removeAllViews();
		for (final TagValue tag : tags) {
			final TagView view = new TagView(getContext(), tag);
			// A colour resource of 0 means none was set, and the tag keeps its default text
			// colour.
			if (mTextColorRes != 0) {
				view.setTextColor(getResources().getColorStateList(mTextColorRes));
			}
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked at click time, so enabling or disabling the list later takes effect
					// without rebuilding the tags.
					if ((isEnabled() || isClickable()) && mListener != null) {
						mListener.onTagClick(view, tag);
					}
				}
			});
			addView(view);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int right = width - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// A row wraps only once it already holds a tag, so a tag wider than the row still sits
			// alone on a row. With no padding, width 300, spacing 8 and tags 100, 120 and 90 wide,
			// x goes 0, 108, 236, and 236 + 90 passes 300, so the third tag starts a new row.
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > right) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			// x already includes the gap after each tag, so the next comparison counts that gap.
			x += child.getMeasuredWidth() + mSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// The height is the last row's top plus its tallest tag plus the bottom padding, bounded
		// by the parent's spec through resolveSize; the width is taken whole from the spec.
		setMeasuredDimension(width, resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// Same wrap rule as onMeasure, applied to the sizes that pass stored.
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mSpacing;
			lineHeight = Math.max(lineHeight, h);
		}
	}

	/**
	 * 标签点击回调。
	 */
	public interface OnTagClickListener {
		void onTagClick(TagView view, TagValue tag);
	}
}
