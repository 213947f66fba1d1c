/*
 * Builds the More tab: a list of menu rows plus fixed buttons for switching account, logging out,
 * help pages, feedback and resetting help overlays. onCreateView wires the views and listeners,
 * then loadOrganizationInfo fetches the organization, its sponsors and its links in turn, and
 * updateItemList rebuilds the rows from the member, links and organization. Row taps dispatch on
 * MoreItem ids, either pushing child fragments into more_frame_placeholder or opening link URLs.
 * Saving settings or backing out while the Settings fragment is present triggers a reload, and a
 * help overlay sequence is shown once the links load.
 */
package com.veltedor.MyAppUI.More;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.Link;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.Product;
import com.veltedor.MyAppAPI.Services.OrganizationService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppUI.Extensions.ResourceHelper;
import com.veltedor.MyAppUI.Extensions.WebFragment;
import com.veltedor.MyAppUI.Locations.LocationsFragment;
import com.veltedor.MyAppUI.Login.LoggedOutActivity;
import com.veltedor.MyAppUI.MainTabBar.TabBarFragment;
import com.veltedor.MyAppUI.Profile.ProfileFragment;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Settings.SettingsFragment;
import com.veltedor.MyAppUI.Sponsors.SponsorsFragment;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.HelpOverlayUtilities;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;
import com.veltedor.MyAppUI.Welcome.WelcomeSelectActivity;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class MoreFragment extends TabBarFragment implements SettingsFragment.SettingsFragmentCallback {
	/**
	 * Fixed row ids for the built-in entries; ids from BASE_LINK_ID upward are link rows, and a
	 * row's offset from BASE_LINK_ID is that link's index in links.
	 */
	private static int ORG_INFO_ID = 0;
	private static int MY_PROFILE_ID = 1;
	private static int SETTINGS_ID = 2;
	private static int SPONSORS_ID = 3;
	private static int LOCATIONS_ID = 4;
	private static int BASE_LINK_ID = 5;

	private MoreArrayAdapter adapter;
	private ListView listView;
	private Button switchAccountButton;
	private Button logOutButton;
	private Button faqButton;
	private Button privacyPolicyButton;
	private Button termsOfServiceButton;
	private Button sendFeedbackButton;
	private Button resetHelpOverlaysButton;
	private TextView resetHelpOverlaysIcon;

	/**
	 * Current member, read at each reload and used to filter links by category.
	 */
	private Member member;
	/**
	 * Links from the last completed fetch; null until the first fetch finishes, and a null value
	 * yields no link rows.
	 */
	private List<Link> links;
	/**
	 * Organizations the user can switch between; set to an empty list when the fetch returns null,
	 * and serialized for WelcomeSelectActivity.
	 */
	private List<Organization> organizations;

	/**
	 * Dispatches on item.id rather than position, because the optional Sponsors and Locations rows
	 * shift positions.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MoreArrayAdapter.MoreItem item = adapter.getItem(position);
			if (item.id == ORG_INFO_ID) {
				transitionToFragment(OrgInfoFragment.class, StatisticsManager.MoreInfoType.OrgInfo, null);
			} else if (item.id == MY_PROFILE_ID) {
				// The tags profile and Settings are what onBackPressed looks up.
				transitionToFragment(ProfileFragment.class, StatisticsManager.MoreInfoType.Profile, "profile");
			} else if (item.id == SETTINGS_ID) {
				SettingsFragment fragment = transitionToFragment(SettingsFragment.class, StatisticsManager.MoreInfoType.Settings, "Settings");
				// Setting the callback lets settingsSaved reload the list after the user saves.
				fragment.callback = MoreFragment.this;
			} else if (item.id == SPONSORS_ID) {
				transitionToFragment(SponsorsFragment.class, StatisticsManager.MoreInfoType.Sponsor, null);
			} else if (item.id == LOCATIONS_ID) {
				transitionToFragment(LocationsFragment.class, StatisticsManager.MoreInfoType.Location, null);
			} else if (item.id >= BASE_LINK_ID) {
				handleExternalLink(item);
			}
		}
	};

	private View.OnClickListener onSwitchAccountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), WelcomeSelectActivity.class);
			// These flags start WelcomeSelectActivity as the root of a fresh task, clearing the
			// current activity stack so back does not return here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The organization list travels as JSON; if the fetch failed, it is an empty array.
			intent.putExtra(getString(R.string.intent_select_organization), new Gson().toJson(organizations));
			startActivity(intent);
		}
	};

	private View.OnClickListener onLogOutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shut down the app and kick back for the user to log in again
			LoginManager.logOut();

			// Logout runs before the activity starts, and the cleared task means back cannot
			// return to the signed-in screens.
			Intent intent = new Intent(getActivity(), LoggedOutActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	};

	private View.OnClickListener onFaqClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each help page is a file in the app's assets, shown in a WebFragment by
			// launchInternalHtml.
			launchInternalHtml("FAQ.html");
		}
	};

	private View.OnClickListener onPrivacyPolicyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchInternalHtml("PrivacyPolicy.html");
		}
	};

	private View.OnClickListener onTermsOfServiceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchInternalHtml("TermsOfService.html");
		}
	};

	private View.OnClickListener onSendFeedbackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Composes a mail draft whose subject and body are formatted with the app name, with
			// the body also carrying the build string; the chooser lets the user pick a mail app.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.feedback_subject), AppContext.appName));
			emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_text), AppContext.appName + " 2.2.44 [" + Integer.toString(303) + "]"));
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener onResetHelpOverlaysClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the library's stored record of shown showcases, so sequences with an id, like
			// the one built in showHelpOverlay, display again.
			MaterialShowcaseView.resetAll(getActivity());
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.help_overlays_reset))
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);

		listView = (ListView) view.findViewById(R.id.listView);
		switchAccountButton = (Button) view.findViewById(R.id.switchAccountButton);
		logOutButton = (Button) view.findViewById(R.id.logoutButton);
		faqButton = (Button) view.findViewById(R.id.faqButton);
		privacyPolicyButton = (Button) view.findViewById(R.id.privacyPolicyButton);
		termsOfServiceButton = (Button) view.findViewById(R.id.termsOfServiceButton);
		sendFeedbackButton = (Button) view.findViewById(R.id.sendFeedbackButton);
		resetHelpOverlaysButton = (Button) view.findViewById(R.id.resetHelpOverlaysButton);
		resetHelpOverlaysIcon = (TextView) view.findViewById(R.id.resetHelpOverlaysIcon);
		TextView versionInfoTextView = (TextView) view.findViewById(R.id.versionInfoTextView);

		// The resource id 0 is never inflated, because getView in MoreArrayAdapter supplies its
		// own row layout.
		adapter = new MoreArrayAdapter(getContext(), 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		logOutButton.setOnClickListener(onLogOutClickListener);
		setupSwitchAccountButton();

		faqButton.setOnClickListener(onFaqClickListener);
		privacyPolicyButton.setOnClickListener(onPrivacyPolicyClickListener);
		termsOfServiceButton.setOnClickListener(onTermsOfServiceClickListener);
		sendFeedbackButton.setOnClickListener(onSendFeedbackClickListener);

		resetHelpOverlaysButton.setOnClickListener(onResetHelpOverlaysClickListener);
		// The icon text is a glyph that needs this icon font to render.
		Typeface typeface = FontManager.getTypeface(this.getContext(), "fonts/fontawesome-webfont.ttf");
		resetHelpOverlaysIcon.setTypeface(typeface);

		versionInfoTextView.setText("2.2.44" +
				" (" +
				Integer.toString(303) +
				")"
		);

		// Theme colors need the buttons bound above, so this follows the findViewById calls.
		applyTheme();

		// Starts the async load; the list stays empty until a callback calls updateItemList.
		loadOrganizationInfo();

		return view;
	}

	private void setupSwitchAccountButton() {
		// Starts hidden so it appears only when the callback reports at least two organizations;
		// zero, one or a failed fetch keeps it gone.
		switchAccountButton.setVisibility(View.GONE);
		switchAccountButton.setOnClickListener(onSwitchAccountClickListener);
		OrganizationManager.getOrganizations(new ApiServiceCollectionCallback<Organization>() {
			@Override
			public void result(List<Organization> result, ApiServiceErrorInfo error) {
				organizations = (result != null) ? result : new ArrayList<Organization>();

				if (result != null && result.size() > 1) {
					switchAccountButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		// Looks up child fragments by the tags given in transitionToFragment.
		ProfileFragment fragment = (ProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("profile");

		if (fragment != null) {
			fragment.onBackPressed();
		}

		// Leaving Settings may have changed what the list should show, so it is reloaded.
		if (getActivity().getSupportFragmentManager().findFragmentByTag("Settings") != null) {
			loadOrganizationInfo();
		}

		// Returns false in every case.
		return false;
	}

	private void applyTheme() {
		ApplicationTheme theme = ThemeManager.currentTheme;

		switchAccountButton.setTextColor(theme.mediumTextColor);
		faqButton.setTextColor(theme.accentColor);
		privacyPolicyButton.setTextColor(theme.accentColor);
		termsOfServiceButton.setTextColor(theme.accentColor);
		sendFeedbackButton.setTextColor(theme.accentColor);
		resetHelpOverlaysIcon.setTextColor(theme.accentColor);
		resetHelpOverlaysButton.setTextColor(theme.accentColor);
		ResourceHelper.setBackgroundColorForDrawable(logOutButton, theme.attentionColor);
	}

	private void loadOrganizationInfo() {
		// The member is refreshed before the fetch, so the link filter in updateItemList uses
		// current categories.
		member = MembersManager.getCurrentMember();

		// Takes two callbacks: the first rebuilds the list straight from whatever organization it
		// receives, using whatever links are already stored; the second, on success, stores the
		// organization and chains the sponsor and link fetches before rebuilding again.
		OrganizationManager.getOrganization(true, new ApiServiceCallback<Organization>() {
			@Override
			public void result(Organization result, ApiServiceErrorInfo error) {
				updateItemList(error, result);
			}
		}, new ApiServiceCallback<Organization>() {
			@Override
			public void result(final Organization organization, ApiServiceErrorInfo error) {
				if (error != null || organization == null) {
					// On failure only the menu list is hidden; the buttons stay usable.
					listView.setVisibility(View.GONE);
				} else {
					OrganizationManager.setOrganization(organization);

					// The sponsor result is not used here; the rebuild below uses the organization
					// from the outer callback.
					OrganizationManager.getOrganizationSponsors(new ApiServiceCallback<Organization>() {
						@Override
						public void result(Organization result, ApiServiceErrorInfo error) {
							OrganizationService.getLinks(new ApiServiceCollectionCallback<Link>() {
								@Override
								public void result(List<Link> links, ApiServiceErrorInfo error) {
									// Links are stored before the rebuild because updateItemList
									// reads the field; the overlay then targets the new rows.
									MoreFragment.this.links = links;
									updateItemList(error, organization);
									showHelpOverlay();
								}
							});
						}
					});
				}
			}
		});
	}

	/**
	 * Rebuilds every row from scratch; an error or a missing organization hides the list instead.
	 */
	private void updateItemList(ApiServiceErrorInfo error, Organization organization) {
		if (error != null || organization == null) {
			listView.setVisibility(View.GONE);
		} else {
			Product product = OrganizationManager.product;
			List<MoreArrayAdapter.MoreItem> items = new ArrayList<>();

			// The org info, profile and settings rows are added whenever the list is shown; each
			// row names its font so its glyph renders.
			items.add(new MoreArrayAdapter.MoreItem(ORG_INFO_ID, "\ue80c", ApiUtilities.capitalizeEachWord(getString(R.string.organization_type)) + " Info", "fonts/fontello.ttf"));
			items.add(new MoreArrayAdapter.MoreItem(MY_PROFILE_ID, "\ue806", getString(R.string.my_profile), "fonts/fontello.ttf"));
			items.add(new MoreArrayAdapter.MoreItem(SETTINGS_ID, "\ue803", getString(R.string.settings), "fonts/fontello.ttf"));

			// The Sponsors row needs a product, the Sponsor bit set in featureFlags, and at least
			// one sponsor category.
			if (product != null && (product.featureFlags & Product.Sponsor) != 0 && organization.sponsorCategories.size() > 0) {
				items.add(new MoreArrayAdapter.MoreItem(SPONSORS_ID, "\uf006", getString(R.string.sponsors_and_partners), "fonts/fontawesome-webfont.ttf"));
			}

			if (!ApiUtilities.isCollectionNullOrEmpty(organization.locations)) {
				items.add(new MoreArrayAdapter.MoreItem(LOCATIONS_ID, "\ue817", getString(R.string.locations), "fonts/fontello.ttf"));
			}

			// If the links, member, member info or its categories are missing, no link rows are
			// added at all.
			if (links != null && member != null && member.memberInfo != null && member.memberInfo.categories != null) {
				for (int i = 0; i < links.size(); i++) {
					final Link link = links.get(i);

					// A link is shown when it has no category ids, or when any of its ids matches
					// a member category with isMemberCategory true. Example: categoryIds [4, 9]
					// with a member category 9 marked as member shows it; category 9 not marked as
					// member hides it.
					if (ApiUtilities.isCollectionNullOrEmpty(link.categoryIds) ||
							CollectionUtilities.any(link.categoryIds, new CollectionUtilities.Predicate<Integer>() {
								@Override
								public boolean evaluate(final Integer categoryId) {
									return (CollectionUtilities.any(member.memberInfo.categories, new CollectionUtilities.Predicate<EventCategory>() {
										@Override
										public boolean evaluate(EventCategory category) {
											return category.id == categoryId && category.isMemberCategory;
										}
									}));
								}
							})) {
						// The id uses the index in the unfiltered links list, so gaps can appear:
						// with links 0 to 2 and link 1 hidden, the rows get ids 5 and 7, and
						// handleExternalLink maps 7 back to index 2.
						items.add(new MoreArrayAdapter.MoreItem(BASE_LINK_ID + i, "\uf0ac", link.name, "fonts/fontawesome-webfont.ttf"));
					}
				}
			}

			adapter.updateData(items);
		}
	}

	/**
	 * Logs the selection twice, once with a readable label and once with the enum value, then adds
	 * a new instance on top of this screen with a back stack entry.
	 */
	private <T extends Fragment> T transitionToFragment(Class<T> fragmentClass, StatisticsManager.MoreInfoType infoType, String tag) {
		// Any type not matched earlier, including Location and Link, is labeled Locations.
		StatisticsManager.logEvent("More Information Requested", "Information Type",
				infoType == StatisticsManager.MoreInfoType.OrgInfo ? "Organization Info" :
				infoType == StatisticsManager.MoreInfoType.Profile ? "My Profile" :
				infoType == StatisticsManager.MoreInfoType.Settings ? "Settings" :
						infoType == StatisticsManager.MoreInfoType.Sponsor ? "Sponsors" : "Locations");
		StatisticsManager.logEvent(StatisticsManager.ActionType.MoreInfoSelected, infoType.getValue());

		try {
			// Reflection needs a public no-argument constructor; any failure here or in the
			// transaction returns null.
			T instance = fragmentClass.newInstance();
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			// Without a tag, the instance's toString serves as the tag; the back stack name uses
			// toString in both cases.
			transaction.add(R.id.more_frame_placeholder, instance, (tag == null) ? instance.toString() : tag);
			transaction.addToBackStack(instance.toString());
			transaction.commit();

			return instance;
		} catch (Exception exception) {
			return null;
		}
	}

	private void handleExternalLink(MoreArrayAdapter.MoreItem linkItem) {
		// Reverses the id scheme from updateItemList; the bounds check skips ids that fall outside
		// a null or changed links list.
		int index = linkItem.id - BASE_LINK_ID;

		if (links != null && index >= 0 && index < links.size()) {
			Link link = links.get(index);

			StatisticsManager.logEvent(StatisticsManager.ActionType.MoreInfoSelected, StatisticsManager.MoreInfoType.Link.getValue(), "LinkId", String.valueOf(link.id));
			LauncherUtilities.openUrl(getActivity(), link.url);
		}
	}

	@Override
	public void settingsSaved() {
		// Reloads so the list reflects the saved settings.
		loadOrganizationInfo();
	}

	private void launchInternalHtml(String htmlPageName) {
		WebFragment fragment = new WebFragment();
		// Points at a file in the app's assets folder.
		fragment.urlString = "file:///android_asset/" + htmlPageName;

		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.more_frame_placeholder, fragment, fragment.toString());
		transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		transaction.addToBackStack(fragment.toString());
		transaction.commit();
	}

	private void showHelpOverlay() {
		// Posting defers the work until the list has laid out the rows just set by updateData.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();

				// The fragment may have detached by the time this runs.
				if (activity == null) {
					return;
				}

				// The adapter position is used as a child index; -1, or an index with no child,
				// gives null from getChildAt and ends the method below.
				final View settingsView = listView.getChildAt(adapter.indexOfItemWithId(SETTINGS_ID));
				final View profileView = listView.getChildAt(adapter.indexOfItemWithId(MY_PROFILE_ID));

				if (settingsView == null || profileView == null) {
					return;
				}

				// This sequence id is the key that MaterialShowcaseView.resetAll clears.
				MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "MoreFragment");
				sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, settingsView.findViewById(R.id.textView), getString(R.string.overlay_text_settings_settings_menu_item)));

				Product product = OrganizationManager.product;

				// The profile step is added only when the product has the ProfessionalInfo bit.
				if (product != null && (product.featureFlags & Product.ProfessionalInfo) != 0) {
					sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, profileView.findViewById(R.id.textView), getString(R.string.overlay_text_settings_my_profile_menu_item)));
				}

				sequence.start();
			}
		});
	}
}
