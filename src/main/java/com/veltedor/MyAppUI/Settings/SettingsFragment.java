/*
 * Screen for a member's notification settings and event categories. loadCategories fetches the
 * organization and then the member. It copies the organization's categories, marks the ones the
 * member has, and hands them to the adapter together with the member's settings. The Edit menu
 * item turns on the checkboxes. The next tap saves: saveInfo reads the flags back from the
 * adapter's lists, sends them to the server, then updates the cached member, re-registers the push
 * token, calls the callback and pops the fragment.
 */
package com.veltedor.MyAppUI.Settings;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.PushNotificationManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.Product;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.HelpOverlayUtilities;

import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@SuppressWarnings("unused")
public class SettingsFragment extends Fragment {
    /**
     * Told through settingsSaved only after a save succeeds.
     */
    public SettingsFragmentCallback callback;
    private ListView listView;
    private SettingsAdapter adapter;
    /**
     * Set only once the member loads, and updated by saveInfo on success.
     */
    private Member member;

    public SettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        listView = (ListView)v.findViewById(R.id.listView);
        // A view made again takes the adapter kept from before.
        listView.setAdapter(adapter);

        // The lists are fetched again each time the view is built.
        loadCategories();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title text decides the action: while it reads Edit, a tap enters edit mode and
        // renames it Save, so the next tap goes to the save branch.
        if (item.getTitle().equals(getString(R.string.edit))) {
            adapter.enterEditMode();
            item.setTitle(getString(R.string.save));
            showHelpOverlayForEditButton();
        }
        else {
            saveInfo();
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Reads the settings by position, so they must come in this order: my team (only when the
     * product flag is on), qualification, org news, org events, SMS. Any entry missing from the
     * list counts as false.
     */
    private void saveInfo() {
        final List<EventCategory> settings = adapter.getSettings();
        final List<EventCategory> categories = adapter.getCategories();

        int index = 0;
        boolean isMemberMyTeamSelected = false;
        if (OrganizationManager.product != null &&
                (OrganizationManager.product.featureFlags & Product.DisplayMemberList) != 0) {
            // index moves on only when this flag is set, so the remaining reads start one place
            // later.
            isMemberMyTeamSelected = settings.size() > index && settings.get(index++).isMemberCategory;
        }

        boolean isMemberMyQualificationSelected =
                settings.size() > index && settings.get(index++).isMemberCategory;
        boolean isMemberOrgNewsSelected =
                settings.size() > index && settings.get(index++).isMemberCategory;
        boolean isMemberOrgEventsSelected =
                settings.size() > index && settings.get(index++).isMemberCategory;
        boolean isMemberSmsSelected = settings.size() > index && settings.get(index++).isMemberCategory;

        MembersManager.updateSettings(isMemberMyTeamSelected, isMemberMyQualificationSelected,
                isMemberOrgNewsSelected, isMemberOrgEventsSelected, isMemberSmsSelected, categories,
                new ApiServiceCallback<GenericJsonSerializableObject>() {
                    @Override
                    public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo error) {
                        // The fragment may have been detached while the request ran, and then
                        // there is nothing to show or pop.
                        if (getActivity() == null) {
                            return;
                        }

                        if (error != null) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setMessage(error.errorMessage).setPositiveButton(android.R.string.ok, null).show();
                        } else {
                            // These are the same list objects the adapter shows, already carrying
                            // the checkbox changes.
                            member.memberInfo.categories = categories;
                            MembersManager.updateMemberCategories(member.memberInfo.categories);

                            // re-register push notification
                            PushNotificationManager.reRegisterCurrentPnsToken();

                            if (callback != null) {
                                callback.settingsSaved();
                            }
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                });
    }

    private void loadCategories() {
        // The member is requested only after the organization loads, because the category copies
        // need both.
        OrganizationManager.getOrganization(true, null, new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization org, ApiServiceErrorInfo error) {
                if (getActivity() == null) {
                    return;
                }

                if (error != null || org == null) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setMessage(error != null ? error.errorMessage : getString(R.string.update_error)).
                            setPositiveButton(android.R.string.ok, null).show();

                    return;
                }

                // A member without memberInfo or categories is treated as an error, since the
                // marking below needs them.
                MembersManager.getMember(null, new ApiServiceCallback<Member>() {
                    @Override
                    public void result(Member m, ApiServiceErrorInfo mError) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (mError != null || m == null || m.memberInfo == null || m.memberInfo.categories == null) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setMessage(mError != null ? mError.errorMessage : getString(R.string.update_error)).
                                    setPositiveButton(android.R.string.ok, null).show();

                            return;
                        }

                        member = m;

                        final Member member = m;
                        // Each category is copied, so the checkboxes change the copies and never
                        // the organization's own list. A copy is marked when the member's list
                        // contains it by EventCategory's equality.
                        List<EventCategory> cats = CollectionUtilities.clone(org.categories,
                                new CollectionUtilities.CopyPredicate<EventCategory>() {
                            @Override
                            public EventCategory copy(EventCategory ec) {
                                EventCategory newEc = new EventCategory(ec);
                                newEc.isMemberCategory = member.memberInfo.categories.contains(newEc);
                                return newEc;
                            }
                        });

                        // The adapter is created on the first successful load and then reused,
                        // including when the view is built again.
                        if (adapter == null) {
                            adapter = new SettingsAdapter(getContext());
                            listView.setAdapter(adapter);
                        }
                        adapter.updateData(cats, m.getSettingsInfoAsPseudoEventCategories());

                        // set action bar for this fragment
                        if (!LocalCacheManager.isGuest) {
                            AppCompatActivity activity = (AppCompatActivity)getActivity();
                            ActionBar actionBar = activity.getSupportActionBar();
                            actionBar.setTitle(getString(R.string.settings));
                            actionBar.show();
                            setHasOptionsMenu(true);
                        }

                        showHelpOverlay();
                    }
                });
            }
        });
    }

    private void showHelpOverlay() {
        Handler handler = new Handler();
        // Posted to run later on the main thread, so the list has a chance to lay out its rows
        // before they are looked up.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (adapter.indexOfFirstCategory() < 0) {
                    return;
                }

                // The adapter row number is used as the child index. If no child view exists
                // there, the overlay is skipped.
                View categoryItemView = listView.getChildAt(adapter.indexOfFirstCategory());
                if (categoryItemView == null) {
                    return;
                }
                View categoryCheckbox = categoryItemView.findViewById(R.id.checkbox);
                if (categoryCheckbox == null) {
                    return;
                }

                // If no SMS setting exists, the index is -1; getChildAt returns null and the
                // overlay stops here.
                View smsItemView = listView.getChildAt(adapter.indexOfSmsSetting());
                if (smsItemView == null) {
                    return;
                }
                View smsCheckbox = smsItemView.findViewById(R.id.checkbox);
                if (smsCheckbox == null) {
                    return;
                }

                // The sequence is keyed by this id, so the library can track whether it has
                // already been shown.
                final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "SettingsFragment");
                MaterialShowcaseView smsToolTip = HelpOverlayUtilities.createCircleHelpOverlay(activity,
                        smsCheckbox.findViewById(R.id.checkbox),
                        getString(R.string.overlay_text_settings_sms_item));
                sequence.addSequenceItem(smsToolTip);

                MaterialShowcaseView categoryToolTip = HelpOverlayUtilities.createCircleHelpOverlay(activity,
                        categoryCheckbox.findViewById(R.id.checkbox),
                        getString(R.string.overlay_text_settings_category_item));
                sequence.addSequenceItem(categoryToolTip);

                sequence.start();
            }
        });
    }

    private void showHelpOverlayForEditButton() {
        // This runs after the title changes to Save and looks up the menu item's view by the
        // actionEdit id.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(),
                "SettingsFragmentEditButton");
        MaterialShowcaseView view = HelpOverlayUtilities.createRectangleHelpOverlay(getActivity(),
                getActivity().findViewById(R.id.actionEdit),
                getString(R.string.overlay_text_settings_edit_button));
        sequence.addSequenceItem(view);

        sequence.start();
    }

    public interface SettingsFragmentCallback {
        void settingsSaved();
    }
}
