/*
 * Row view for the More list: once inflated, it binds its icon and label children and colors the
 * icon from the current theme, and configCell then fills both from a MoreItem.
 */
package com.veltedor.MyAppUI.More;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;

public class MoreItemView extends LinearLayout {
	public MoreItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Children exist only after inflation finishes, so the lookups and theming happen here
		// rather than in the constructor.
		super.onFinishInflate();

		icon = (TextView) findViewById(R.id.icon);
		textView = (TextView) findViewById(R.id.textView);

		applyTheme();
	}

	private void applyTheme() {
		ApplicationTheme theme = ThemeManager.currentTheme;

		icon.setTextColor(theme.iconColor);
	}

	private TextView icon;
	private TextView textView;

	/**
	 * Only the icon gets the item's font; the label keeps the typeface from its layout.
	 */
	public void configCell(MoreArrayAdapter.MoreItem item) {
		icon.setText(item.icon);
		textView.setText(item.text);

		Typeface typeface = FontManager.getTypeface(this.getContext(), item.font);
		icon.setTypeface(typeface);
	}
}
