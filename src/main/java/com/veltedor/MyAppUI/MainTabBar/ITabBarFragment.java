package com.veltedor.MyAppUI.MainTabBar;

/**
 * What MainTabBarActivity asks of the fragment shown in a tab.
 */
public interface ITabBarFragment {

	/** Called just before another tab replaces this one. */
	void tabWillBeHidden();

	/** Called when this tab is shown again, including after a reselect. */
	void tabBecameVisible();

	/** Returns true when the fragment consumed the back press (e.g. closed a detail view). */
	boolean onBackPressed();

	/** Returns false to keep the activity from handling back at all. */
	boolean allowBackPressed();
}
