/*
 * Hosts a bottom navigation bar whose selection swaps one fragment at a time into the content
 * area. Selecting an item runs switchTabs, which notifies the outgoing fragment, clears the back
 * stack, builds the new fragment, sets the action bar title and visibility, sets the orientation,
 * commits the replacement and logs statistics. The shown tab id is saved and restored across
 * recreation, and switchToPhotos passes an album id through a field that switchTabs consumes.
 * While resumed, two local broadcast receivers show alerts for lost network and for push messages.
 * Permission requests go through this activity to a single pending requestor.
 */
package com.veltedor.MyAppUI.MainTabBar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Services.FacebookService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.PermissionsHelper;
import com.veltedor.MyAppUI.Contacts.ContactsFragment;
import com.veltedor.MyAppUI.Events.EventsFragment;
import com.veltedor.MyAppUI.Extensions.AppCompatActivityExtension;
import com.veltedor.MyAppUI.More.MoreFragment;
import com.veltedor.MyAppUI.News.NewsFragment;
import com.veltedor.MyAppUI.Photos.PhotosFragment;
import com.veltedor.MyAppUI.R;

public class MainTabBarActivity extends AppCompatActivityExtension implements
		PermissionsHelper.PermissionRequestHandler {

	private BottomNavigationView bottomNavigationView;
	/**
	 * -1 means no tab has been shown yet, so the first selection in onCreate is not treated as a
	 * repeat.
	 */
	private int currentTabId = -1;
	/**
	 * Fragment of the shown tab; null before the first switch or after a switch to an id not in
	 * the menu.
	 */
	private TabBarFragment currentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab_bar);

		bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
		bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

		// The first child is taken as the menu view. Each item's icon is resized to 32 dp,
		// converted to pixels with the screen density; at density 2.0 that is 64 px.
		BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

		for (int i = 0; i < menuView.getChildCount(); i++) {
			final View iconView = menuView.getChildAt(i).findViewById(android.support.design.R.id.icon);
			final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
			final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
			layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
			iconView.setLayoutParams(layoutParams);
		}

		applyTheme();

		// Defaults to News; after recreation the tab stored under LastTab by onSaveInstanceState
		// is used instead.
		int initialTabId = R.id.navigation_news;

		if (savedInstanceState != null) {
			initialTabId = savedInstanceState.getInt("LastTab");
		}

		// Selecting the item fires the listener, which runs switchTabs and shows the first
		// fragment.
		bottomNavigationView.setSelectedItemId(initialTabId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers are registered only while resumed, and onPause unregisters both, so alerts are
		// never built for an activity in the background.
		LocalBroadcastManager.getInstance(AppContext.context).registerReceiver(noNetworkReceiver, new IntentFilter("NO_NETWORK"));
		LocalBroadcastManager.getInstance(AppContext.context).registerReceiver(pushNotificationReceiver, new IntentFilter("PushNotificationReceived"));
		// A launch from a notification click carries this action; it opens the notifications list
		// only if News is the current tab.
		if (getIntent().getAction() != null && getIntent().getAction().equals("push_notification_click_action")) {
			if (currentFragment instanceof NewsFragment) {
				((NewsFragment) currentFragment).showNotificationsList();
			}
			// Handled once, so a later resume does not open the list again.
			getIntent().setAction(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(noNetworkReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationReceiver);
	}

	private void applyTheme() {
		ApplicationTheme theme = ThemeManager.currentTheme;
		setBarColorsForTheme(theme);
		BottomNavigationViewHelper.setNavigationViewColorsForTheme(bottomNavigationView, theme);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Holds -1 if no tab had been shown when the state was saved.
		outState.putInt("LastTab", currentTabId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Allow other SDK's handle the activity responses
		try {
			AppContext.twitterAuthClient.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e) {
		}

		try {
			FacebookService.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e) {
		}
	}

	/**
	 * State of the one pending permission request; a new request overwrites an earlier one that
	 * has not yet returned.
	 */
	private PermissionsHelper.PermissionRequestor permissionRequestor;
	private int requestPermissionRequestCode;
	private Object permissionData;

	@Override
	public void requestPermissions(String[] permissions, int requestCode, PermissionsHelper.PermissionRequestor requestor, Object data) {
		Boolean allPermissionsSet = true;
		for (String permission : permissions) {
			if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
				allPermissionsSet = false;
				break;
			}
		}
		if (allPermissionsSet) {
			requestor.permissionGranted(requestCode, data);
		}
		else {
			permissionRequestor = requestor;
			requestPermissionRequestCode = requestCode;
			permissionData = data;
			requestPermissions(permissions, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The code and requestor are cleared before the callback, so a repeated result fires
		// nothing. Every permission must be granted; a denial gets no callback.
		if (requestCode == requestPermissionRequestCode) {
			requestPermissionRequestCode = -1;
			PermissionsHelper.PermissionRequestor requestor = permissionRequestor;
			permissionRequestor = null;
			if (requestor != null) {
				// An empty result array counts as not granted; results {GRANTED, DENIED} also give
				// false.
				boolean granted = grantResults.length > 0;
				for (int grantResult : grantResults) granted &= grantResult == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					requestor.permissionGranted(requestCode, permissionData);
				}
			}
		}
	}

	@SuppressLint("RestrictedApi")
	private boolean switchTabs(int itemId) {
		if (currentTabId == itemId) {
			return false;
		}

		if (currentFragment != null) {
			currentFragment.tabWillBeHidden();
		}

		// Pops entries pushed within the old tab so back navigation cannot return into it.
		clearBackStack();

		currentFragment = null;
		String title = "";
		boolean showBar = false;

		// News, Events and Contacts show the action bar; Photos and More hide it.
		if (itemId == R.id.navigation_news) {
			currentFragment = new NewsFragment();
			title = "News";
			showBar = true;
		}
		else if (itemId == R.id.navigation_events) {
			currentFragment = new EventsFragment();
			title = "Events";
			showBar = true;
		}
		else if (itemId == R.id.navigation_photos) {
			currentFragment = new PhotosFragment();
			((PhotosFragment) currentFragment).initialAlbumId = desiredAlbumId;
			title = "Photos";
		}
		else if (itemId == R.id.navigation_contacts) {
			currentFragment = new ContactsFragment();
			title = "Contacts";
			showBar = true;
		}
		else if (itemId == R.id.navigation_more) {
			currentFragment = new MoreFragment();
			title = "More";
		}

		// The album id is consumed by this switch whichever tab was chosen, so a later plain
		// selection of Photos starts with no album.
		desiredAlbumId = 0;

		// An id not in the menu returns here, with currentFragment left null.
		if (currentFragment == null) {
			return false;
		}

		currentTabId = itemId;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setShowHideAnimationEnabled(false);
		if (showBar) {
			actionBar.show();
		}
		else {
			actionBar.hide();
		}

		// Only Photos may rotate; every other tab is held in portrait.
		setRequestedOrientation((currentTabId == R.id.navigation_photos) ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content, currentFragment);
		fragmentTransaction.commit();

		// commit is scheduled rather than run at once, so the fragment's views may not exist yet
		// when tabBecameVisible runs.
		currentFragment.tabBecameVisible();

		StatisticsManager.logEvent("View Selected", "View", title);

		// The view type is chosen from the title, with More as the fallback; the title "Events"
		// maps to ViewType.Events.
		StatisticsManager.ViewType viewType = StatisticsManager.ViewType.More;
		if (title.equals("News")) {
			viewType = StatisticsManager.ViewType.News;
		}
		else if (title.equals("Events")) {
			viewType = StatisticsManager.ViewType.Events;
		}
		else if (title.equals("Contacts")) {
			viewType = StatisticsManager.ViewType.Contacts;
		}
		else if (title.equals("Photos")) {
			viewType = StatisticsManager.ViewType.Photos;
		}

		StatisticsManager.logEvent(StatisticsManager.ActionType.ViewSelected, viewType.getValue());

		return true;
	}

	private void clearBackStack() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// popBackStack is queued rather than run at once, so the count stays fixed during the loop
		// and one pop is queued per entry; three entries queue three pops.
		for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
			fragmentManager.popBackStack();
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment may consume the press first.
		if (currentFragment != null) {
			if (currentFragment.onBackPressed()) {
				return;
			}
		}

		// With an empty back stack the press is ignored, so back from a tab's root screen does not
		// close the activity.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			return;
		}

		// allowBackPressed can veto the pop; after a pop the fragment is told it is visible again.
		if (currentFragment == null || currentFragment.allowBackPressed()) {
			super.onBackPressed();

			if (currentFragment != null) {
				currentFragment.tabBecameVisible();
			}
		}
	}

	private int desiredAlbumId;

	public void switchToPhotos(int albumId) {
		// Stored before selecting because the selection runs switchTabs, which hands the id to the
		// new PhotosFragment.
		desiredAlbumId = albumId;
		bottomNavigationView.setSelectedItemId(R.id.navigation_photos);
	}

	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			// The returned value tells the bar whether to mark the item as selected.
			return switchTabs(item.getItemId());
		}

	};

	/**
	 * Allows at most one no-network alert at a time; closing the alert in any way clears it.
	 */
	private Boolean showingNoNetworkAlert = false;
	private BroadcastReceiver noNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The flag is set before the dialog is posted, so repeats arriving in between are
			// ignored as well.
			if (showingNoNetworkAlert) {
				return;
			}

			showingNoNetworkAlert = true;

			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(MainTabBarActivity.this)
							.setTitle(AppContext.appName)
							.setPositiveButton(android.R.string.ok, null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									showingNoNetworkAlert = false;
								}
							})
							.setIcon(R.mipmap.ic_launcher)
							.setMessage("There is no network detected. Please check your internet connection.")
							.show();
				}
			});

		}
	};

	/**
	 * Shows each non-empty push body in its own dialog; unlike the network alert, several of these
	 * can stack.
	 */
	private BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String body = intent.getStringExtra("body");

			if (ApiUtilities.isStringNullOrEmpty(body)) {
				return;
			}

			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(MainTabBarActivity.this)
							.setTitle(AppContext.appName)
							.setPositiveButton(android.R.string.ok, null)
							.setIcon(R.mipmap.ic_launcher)
							.setMessage(body)
							.show();
				}
			});
		}
	};

}
