/*
 * Checked text view built from one TagValue: a centred title with density-scaled padding, optional
 * left and right icons, a background resource or a default rounded outline, and the tag's checked
 * state.
 */
package com.welvarel.android.widget.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.CheckedTextView;

/**
 * 一个标签：显示 {@link TagValue} 的标题、左右图标、背景和选中状态。
 */
public class TagView extends CheckedTextView {

	public TagView(Context context, TagValue tag) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		setText(tag.getTitle());
		setGravity(Gravity.CENTER);
		setPadding((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
		setCompoundDrawablePadding((int) (4 * density));
		// A resource id of 0 leaves that side without an icon.
		setCompoundDrawablesWithIntrinsicBounds(tag.getLeftDrawableResId(), 0, tag.getRightDrawableResId(), 0);
		if (tag.getBackgroundResId() != 0) {
			setBackgroundResource(tag.getBackgroundResId());
		} else {
			// Fallback when the tag gives no background resource: a one-dp stroke with 4dp
			// corners.
			GradientDrawable bg = new GradientDrawable();
			bg.setStroke((int) density, 0xFFCCCCCC);
			bg.setCornerRadius(4 * density);
			setBackgroundDrawable(bg);
		}
		setChecked(tag.isChecked());
	}
}
