/*
 * Adapts OrganizationLocation objects to LocationsListItem rows in a ListView. updateData replaces
 * the whole contents. getView recycles rows and hands each one its location and the owning
 * fragment, which the row needs in order to open the details screen on click.
 */
package com.veltedor.MyAppUI.Locations;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppAPI.Models.OrganizationLocation;
import com.veltedor.MyAppUI.R;

import java.util.List;

class LocationsAdapter extends ArrayAdapter<OrganizationLocation> {
    private Fragment fragment;
    /**
     * Static, so all adapter instances share it; each constructor call overwrites it with the
     * inflater from its own context.
     */
    private static LayoutInflater inflater = null;

    LocationsAdapter(@NonNull Context context, @LayoutRes int resource, Fragment fragment) {
        // getView inflates its own row layout, so ArrayAdapter never uses this resource id for
        // rows; LocationsFragment passes 0.
        super(context, resource);
        this.fragment = fragment;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Update the data for this adapter.
     * @param locations a list of locations to populate the list with.
     */
    void updateData(List<OrganizationLocation> locations) {
        // Clearing first means repeated loads replace the rows instead of appending duplicates;
        // notifyDataSetChanged then redraws the list.
        this.clear();
        this.addAll(locations);
        this.notifyDataSetChanged();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Check if a view can be re-used, if not inflate a new one.
        LocationsListItem cell;
        // instanceof is false for a null convertView, so the first rows are inflated and rows that
        // scroll off are reused.
        if (convertView instanceof LocationsListItem) {
            cell = (LocationsListItem)convertView;
        }
        else {
            cell = (LocationsListItem)inflater.inflate(R.layout.fragment_locations_list_item, parent, false);
        }

        cell.configCell(fragment, getItem(position));
        return cell;
    }
}
