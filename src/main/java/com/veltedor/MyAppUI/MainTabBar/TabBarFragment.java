/*
 * Default tab hooks: the visibility callbacks do nothing, back presses are not consumed, and back
 * stack pops are allowed.
 */
package com.veltedor.MyAppUI.MainTabBar;

import android.support.v4.app.Fragment;

public class TabBarFragment extends Fragment implements ITabBarFragment {

	@Override
	public void tabWillBeHidden() {
	}

	@Override
	public void tabBecameVisible() {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean allowBackPressed() {
		return true;
	}
}
