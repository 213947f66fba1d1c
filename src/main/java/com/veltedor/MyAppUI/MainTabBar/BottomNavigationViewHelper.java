package com.veltedor.MyAppUI.MainTabBar;

import android.content.res.ColorStateList;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

import com.veltedor.MyAppAPI.Models.ApplicationTheme;

/**
 * Look of the bottom tab bar.
 */
class BottomNavigationViewHelper {

	/**
	 * Every tab keeps its label and its place; without this, more than three tabs shift and show
	 * only the selected label.
	 */
	static void disableShiftMode(BottomNavigationView view) {
		view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
		view.setItemHorizontalTranslationEnabled(false);
	}

	/**
	 * The selected tab's icon and label take the accent color, the others the muted medium text
	 * color, over the light background.
	 */
	static void setNavigationViewColorsForTheme(BottomNavigationView view, ApplicationTheme theme) {
		ColorStateList colors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
				new int[] { theme.accentColor, theme.mediumTextColor });
		view.setItemIconTintList(colors);
		view.setItemTextColor(colors);
		view.setBackgroundColor(theme.lightBGColor);
	}
}
