/*
 * Builds a flat list that mixes category-name strings and sponsor objects and shows it in one
 * ListView through an adapter with two row types. Loading first gets the organization, then its
 * sponsors, and showCategories replaces the adapter's rows. Tapping a sponsor toggles it in a
 * fragment-level expanded set that getView reads, so each tap only changes that set and asks the
 * list to redraw.
 */
package com.veltedor.MyAppUI.Sponsors;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.SponsorCategory;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Shared.SimpleListHeader;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The organization's sponsors under their category names. Tapping a sponsor shows its description
 * and website button (counted as SponsorViewed); the button opens the website (counted as
 * SponsorLinkViewed).
 */
public class SponsorsFragment extends Fragment {

    private SponsorsAdapter adapter;
    /**
     * Sponsors now showing their details; nothing here clears it, so it lasts as long as the
     * fragment instance.
     */
    private final Set<SponsorCategory.Sponsor> expandedSponsors = new HashSet<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sponsors, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        // Created before loadSponsors so the answer always has an adapter to fill.
        adapter = new SponsorsAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        loadSponsors();

        return view;
    }

    /**
     * The sponsors belong to the cached organization, which the More tab has loaded before it
     * offers this screen; they are fetched only when the organization has none yet.
     */
    private void loadSponsors() {
        OrganizationManager.getOrganization(false, new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization organization, ApiServiceErrorInfo error) {
                // A null organization stops loading quietly, with no alert and the list left
                // empty.
                if (organization == null) {
                    return;
                }

                OrganizationManager.getOrganizationSponsors(new ApiServiceCallback<Organization>() {
                    @Override
                    public void result(Organization result, ApiServiceErrorInfo error) {
                        if (getActivity() == null) {
                            return;
                        }
                        // The alert and the list update are independent: a result that comes with
                        // an error is still shown.
                        if (error != null) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(error.errorMessage)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                        if (result != null) {
                            showCategories(result.sponsorCategories);
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * Categories without sponsors are left out.
     */
    private void showCategories(List<SponsorCategory> categories) {
        List<Object> items = new ArrayList<>();
        // Example: category A with sponsors s1 and s2 and category B with none give the rows A,
        // s1, s2; B's name is not added.
        for (SponsorCategory category : categories) {
            if (!ApiUtilities.isCollectionNullOrEmpty(category.sponsors)) {
                items.add(category.name);
                items.addAll(category.sponsors);
            }
        }

        // Replaces every row, so rows from an earlier load do not remain.
        adapter.clear();
        adapter.addAll(items);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = adapter.getItem(position);
            // Headers are disabled in the adapter; this check also keeps a header from being cast
            // to Sponsor.
            if (!(item instanceof SponsorCategory.Sponsor)) {
                return;
            }

            SponsorCategory.Sponsor sponsor = (SponsorCategory.Sponsor) item;
            // Only opening the details is counted; closing them is not.
            if (expandedSponsors.remove(sponsor) == false) {
                expandedSponsors.add(sponsor);
                StatisticsManager.logEvent(StatisticsManager.ActionType.SponsorViewed, sponsor.id);
            }
            // Redraws so getView reads expandedSponsors again for every visible row.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Rows are category names (String, shown with SimpleListHeader) and sponsors.
     */
    private class SponsorsAdapter extends ArrayAdapter<Object> {
        private final LayoutInflater inflater;

        SponsorsAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // With two types, ListView only hands back a convertView of the same kind as the row
            // being drawn.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Strings are headers (type 0); anything else is a sponsor (type 1).
            return (getItem(position) instanceof String) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked or highlighted.
            return getItemViewType(position) == 1;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Object item = getItem(position);

            if (item instanceof String) {
                // A recycled view is reused only if it is already a header; otherwise a new one is
                // inflated.
                SimpleListHeader header = (convertView instanceof SimpleListHeader) ? (SimpleListHeader) convertView :
                        (SimpleListHeader) inflater.inflate(R.layout.fragment_simple_list_header, parent, false);
                header.configCell((String) item);
                return header;
            }

            // Because of the view types, a non-null convertView here is a sponsor row, so the same
            // ids can be found in it.
            View row = (convertView != null) ? convertView : inflater.inflate(R.layout.fragment_sponsors_item, parent, false);
            final SponsorCategory.Sponsor sponsor = (SponsorCategory.Sponsor) item;
            boolean expanded = expandedSponsors.contains(sponsor);
            ApplicationTheme theme = ThemeManager.currentTheme;

            ((ImageAssetImageView) row.findViewById(R.id.logoImageView)).setAsset(sponsor.logo, View.GONE);

            TextView nameTextView = (TextView) row.findViewById(R.id.nameTextView);
            nameTextView.setText(sponsor.name);
            nameTextView.setTextColor(theme.darkTextColor);

            TextView descriptionTextView = (TextView) row.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(sponsor.description);
            descriptionTextView.setTextColor(theme.mediumTextColor);
            // Details show only when the sponsor is open and has them; an open sponsor with a
            // description but no URL shows the text and no button.
            descriptionTextView.setVisibility(expanded && !ApiUtilities.isStringNullOrEmpty(sponsor.description) ? View.VISIBLE : View.GONE);

            Button websiteButton = (Button) row.findViewById(R.id.websiteButton);
            websiteButton.setTextColor(theme.accentColor);
            websiteButton.setVisibility(expanded && !ApiUtilities.isStringNullOrEmpty(sponsor.webSiteUrl) ? View.VISIBLE : View.GONE);
            // A new listener on each bind, so a recycled row's button opens the sponsor it shows
            // now, not an earlier one.
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsManager.logEvent(StatisticsManager.ActionType.SponsorLinkViewed, sponsor.id);
                    LauncherUtilities.openUrl(getActivity(), sponsor.webSiteUrl);
                }
            });

            return row;
        }
    }
}
