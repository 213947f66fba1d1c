/*
 * Lists the organization's locations sorted by name. Each time the view is created, it reattaches
 * any adapter kept from before and reloads the organization through OrganizationManager. On
 * failure the callback shows an error dialog. On success it creates the adapter the first time and
 * replaces the adapter's data with the sorted locations.
 */
package com.veltedor.MyAppUI.Locations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.OrganizationLocation;
import com.veltedor.MyAppUI.R;

import java.util.Collections;
import java.util.Comparator;

public class LocationsFragment extends Fragment {
    private ListView listView;
    private LocationsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_locations, container, false);
        listView = (ListView)rootView.findViewById(R.id.listView);
        // A view made again takes the adapter kept from before.
        listView.setAdapter(adapter);

        loadLocations();
        return rootView;
    }

    void loadLocations() {
        // Load locations.
        OrganizationManager.getOrganization(true, null, new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization result, ApiServiceErrorInfo error) {
                // The callback may arrive after the fragment has been detached. With no activity,
                // neither the dialog nor the adapter can be built, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }

                if (error != null || result == null) {

                    // Uses the service's message when an error was reported, and a generic string
                    // when the result is null without an error.
                    String message = error != null ? error.errorMessage : getString(R.string.update_error);

                    // An error was encountered, alert the user and return.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // Data loaded successfully.

                // Create the adapter if it hasn't been created yet.
                if (adapter == null) {
                    // Passing this fragment lets each row open the details fragment in the
                    // container that holds this list.
                    adapter = new LocationsAdapter(getContext(), 0, LocationsFragment.this);
                    listView.setAdapter(adapter);
                }

                // Sorts in place using String.compareTo, which is case-sensitive. For example,
                // "Zeta" sorts before "alpha" because upper-case letters come first.
                Collections.sort(result.locations, new Comparator<OrganizationLocation>() {
                    @Override
                    public int compare(OrganizationLocation o1, OrganizationLocation o2) {
                        return (o1.name.compareTo(o2.name));
                    }
                });

                // Update the data source for the adapter.
                adapter.updateData(result.locations);
            }
        });
    }
}
