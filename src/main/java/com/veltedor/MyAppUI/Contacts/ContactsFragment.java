/*
 * Fetches an organization's departments and members through OrganizationManager and shows them as
 * one list with a header before each non-empty section. The two fields departments and members are
 * shared state. Each callback writes its own field and then calls updateList, which rebuilds every
 * row from both fields. So whichever answer comes first, the list shows the latest known value of
 * each. The adapter mixes String header rows and Contact rows. A tap on a phone, email or website
 * view goes through bindDetail's listener to communicate, which logs the use before launching
 * another app.
 */
package com.veltedor.MyAppUI.Contacts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Department;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.MainTabBar.TabBarFragment;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Shared.SimpleListHeader;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The Contacts tab: the organization's departments, then its members, each under a section
 * header. A contact's phone number, email address and website open the dialer, a mail app or the
 * browser, and each use is counted.
 */
public class ContactsFragment extends TabBarFragment {

    private ListView listView;
    private TextView messageTextView;
    private ContactsAdapter adapter;
    /**
     * Both stay null until a non-null result arrives, and updateList treats null like an empty
     * list, so one section can show before the other has been fetched.
     */
    private List<Department> departments;
    private List<Member> members;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        messageTextView = (TextView) view.findViewById(R.id.messageTextView);

        // The adapter and message view are set up before loadContacts because any answer reaches
        // updateList, which uses both.
        adapter = new ContactsAdapter(getContext());
        listView.setAdapter(adapter);

        loadContacts();

        return view;
    }

    /**
     * Departments come from the web only; members come from the cache first, then from the web.
     * Each answer rebuilds the whole list. A failed request keeps what was shown before.
     */
    private void loadContacts() {
        OrganizationManager.getDepartments(new ApiServiceCollectionCallback<Department>() {
            @Override
            public void result(List<Department> result, ApiServiceErrorInfo error) {
                if (result != null) {
                    departments = result;
                }
                updateList();
            }
        });

        // One callback object fills both parameters, so a cached list and a later web list take
        // the same path, and whichever comes last replaces the earlier one.
        ApiServiceCollectionCallback<Member> membersCallback = new ApiServiceCollectionCallback<Member>() {
            @Override
            public void result(List<Member> result, ApiServiceErrorInfo error) {
                if (result != null) {
                    members = result;
                }
                updateList();
            }
        };
        OrganizationManager.getMembers(membersCallback, membersCallback);
    }

    private void updateList() {
        // The answer may come after the screen was left.
        if (getActivity() == null) {
            return;
        }

        // Example: two departments and no members give three rows: the departments header and two
        // department rows. The members header is left out because its section is empty.
        List<Object> items = new ArrayList<>();

        if (!ApiUtilities.isCollectionNullOrEmpty(departments)) {
            items.add(getString(R.string.contacts_departments));
            for (Department department : departments) {
                items.add(new Contact(department));
            }
        }

        if (!ApiUtilities.isCollectionNullOrEmpty(members)) {
            items.add(getString(R.string.contacts_members));
            for (Member member : members) {
                items.add(new Contact(member));
            }
        }

        // Clearing before addAll replaces the whole content instead of appending to rows from an
        // earlier answer. The message view shows only when both sections are empty.
        adapter.clear();
        adapter.addAll(items);
        messageTextView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts the use (MemberCommunication for a member, ContactCommunication for a department,
     * with the contact type and the contact's id), then hands the detail to the matching app.
     */
    private void communicate(Contact contact, StatisticsManager.ContactType contactType, String value) {
        // Example: tapping the phone of member 42 logs MemberCommunication with the Phone type's
        // value, "MemberId" and "42".
        StatisticsManager.logEvent(contact.isMember ? StatisticsManager.ActionType.MemberCommunication : StatisticsManager.ActionType.ContactCommunication,
                contactType.getValue(), contact.isMember ? "MemberId" : "DepartmentId", String.valueOf(contact.id));

        if (contactType == StatisticsManager.ContactType.Website) {
            LauncherUtilities.openUrl(getActivity(), value);
            return;
        }

        // Every type other than Website and Phone falls through to a mailto intent, so Email is
        // reached by this else branch.
        Intent intent = (contactType == StatisticsManager.ContactType.Phone) ?
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)) :
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getActivity(), R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A department or a member as one row. Only members have a photo and initials.
     */
    private static class Contact {
        final int id;
        final boolean isMember;
        final String name;
        final String phone;
        final String email;
        final String website;
        final ImageAsset photo;
        final String initials;

        /**
         * A department has no photo or initials, and photo and initials stay null, which is why
         * getView shows the photo layout only for members.
         */
        Contact(Department department) {
            id = department.id;
            isMember = false;
            name = department.name;
            phone = department.phoneNumber;
            email = department.email;
            website = department.webSiteUrl;
            photo = null;
            initials = null;
        }

        Contact(Member member) {
            id = member.id;
            isMember = true;
            name = member.fullName();
            phone = member.phoneNumber;
            email = member.emailAddress;
            // With website null, bindDetail hides the website view on member rows.
            website = null;
            photo = member.photo;
            // Example: first name "ada" and last name "lovelace" give "AL". A missing first name
            // gives only the last initial, and both missing give "".
            initials = (initial(member.firstName) + initial(member.lastName)).toUpperCase();
        }

        private static String initial(String name) {
            return ApiUtilities.isStringNullOrEmpty(name) ? "" : name.substring(0, 1);
        }
    }

    /**
     * Rows are section titles (String, shown with SimpleListHeader) and contacts. No row takes taps
     * itself; the contact details do.
     */
    private class ContactsAdapter extends ArrayAdapter<Object> {
        private final LayoutInflater inflater;

        ContactsAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Two view types keep ListView from handing a header view to a contact row or a contact
         * row to a header. Type 0 is a String header and type 1 is a Contact.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (getItem(position) instanceof String) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Whole rows never take clicks, so taps reach only the detail views' own listeners.
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Object item = getItem(position);

            if (item instanceof String) {
                // The instanceof check reuses convertView only when it already is a header, and
                // otherwise inflates a new one.
                SimpleListHeader header = (convertView instanceof SimpleListHeader) ? (SimpleListHeader) convertView :
                        (SimpleListHeader) inflater.inflate(R.layout.fragment_simple_list_header, parent, false);
                header.configCell((String) item);
                return header;
            }

            // Because of the view types, a non-null convertView here is always a recycled contact
            // row, so it can be filled without inflating.
            View row = (convertView != null) ? convertView : inflater.inflate(R.layout.fragment_contacts_item, parent, false);
            Contact contact = (Contact) item;
            ApplicationTheme theme = ThemeManager.currentTheme;

            TextView nameTextView = (TextView) row.findViewById(R.id.nameTextView);
            nameTextView.setText(contact.name);
            nameTextView.setTextColor(theme.darkTextColor);

            bindDetail((TextView) row.findViewById(R.id.phoneTextView), contact, StatisticsManager.ContactType.Phone, contact.phone);
            bindDetail((TextView) row.findViewById(R.id.emailTextView), contact, StatisticsManager.ContactType.Email, contact.email);
            bindDetail((TextView) row.findViewById(R.id.websiteTextView), contact, StatisticsManager.ContactType.Website, contact.website);

            // Visibility is set on every bind because a recycled member row may be shown again for
            // a department.
            row.findViewById(R.id.photoLayout).setVisibility(contact.isMember ? View.VISIBLE : View.GONE);
            if (contact.isMember) {
                ImageAssetImageView.loadAssetIntoCircularView((ImageView) row.findViewById(R.id.photoImageView), contact.photo,
                        (TextView) row.findViewById(R.id.initialsTextView), contact.initials);
            }

            return row;
        }

        /**
         * An empty detail hides its view, since rows are reused.
         */
        private void bindDetail(TextView textView, final Contact contact, final StatisticsManager.ContactType contactType, final String value) {
            textView.setText(value);
            textView.setTextColor(ThemeManager.currentTheme.accentColor);
            textView.setVisibility(ApiUtilities.isStringNullOrEmpty(value) ? View.GONE : View.VISIBLE);
            // A fresh listener per bind captures this row's contact, so a recycled view never
            // dials or mails the contact it showed before.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    communicate(contact, contactType, value);
                }
            });
        }
    }
}
