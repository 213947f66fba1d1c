/*
 * Lists every industry with a checkbox for the member's profile. Each time the view is created, it
 * fetches the list from MembersService. The first successful reply creates the adapter with the
 * callback supplied by the host, and later replies refill that same adapter. callback must be set
 * before the first reply arrives, because rows call it as soon as they are bound.
 */
package com.veltedor.MyAppUI.Profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppAPI.Services.MembersService;
import com.veltedor.MyAppUI.R;

import java.util.List;

public class EditIndustriesFragment extends Fragment {

    /**
     * Supplied by the host; decides each row's checked state and receives its changes.
     */
    public EditIndustryItemView.IndustryChangedCallback callback;

    private ListView listView;
    private EditIndustriesArrayAdapter adapter;





    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_edit_industries, container, false);

        listView = (ListView)view.findViewById(R.id.listView);
        // A view made again takes the adapter kept from before.
        listView.setAdapter(adapter);

        // The list is fetched again on every view creation, even when a kept adapter already holds
        // data.
        loadIndustryList();

        return view;
    }


    //endregion



    //region Web Service Calls

    private void loadIndustryList() {

        MembersService.getIndustries(new ApiServiceCollectionCallback<Industry>() {
            @Override
            public void result(List<Industry> result, ApiServiceErrorInfo error) {
                // A reply that arrives after the fragment has left its activity is dropped, since
                // no dialog or context is available.
                if (getActivity() == null) {
                    return;
                }

                if (error != null) {

                    // On error the message is shown with a single OK button, and any list already
                    // shown is left as it was.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(error.errorMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                    return;
                }

                // The adapter is created on the first successful reply only; later replies reuse
                // it.
                if (adapter == null) {

                    adapter = new EditIndustriesArrayAdapter(getContext(), 0, callback);
                    listView.setAdapter(adapter);
                }

                // The result goes straight to updateData, which would throw on a null list.
                adapter.updateData(result);
            }
        });
    }

    //endregion
}
