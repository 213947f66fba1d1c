/*
 * Lists industries as EditIndustryItemView rows, and every row gets the same
 * IndustryChangedCallback to read and report its checkbox. updateData replaces the whole list and
 * refreshes it once. getView reuses a recycled row only when it already is an
 * EditIndustryItemView.
 */
package com.veltedor.MyAppUI.Profile;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppUI.R;

import java.util.List;

class EditIndustriesArrayAdapter extends ArrayAdapter<Industry> {

    /**
     * Static and reassigned by each new adapter, so it holds the most recently created adapter's
     * inflater.
     */
    private static LayoutInflater inflater = null;

    private EditIndustryItemView.IndustryChangedCallback callback;



    public EditIndustriesArrayAdapter(@NonNull Context context, @LayoutRes int resource, EditIndustryItemView.IndustryChangedCallback callback) {

        super(context, resource);

        this.callback = callback;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    //region Data Management

    void updateData(List<Industry> data) {

        // The list is fully replaced; duplicates in data are kept as separate rows, and a null
        // list throws in the loop.
        this.clear();

        for (Industry item : data) {

            this.add(item);
        }

        // One notification after all adds, so the list redraws once for the new data.
        this.notifyDataSetChanged();
    }


    //endregion



    @NonNull
    @Override
    public View getView(int position, View cell, @NonNull ViewGroup parent) {

        View view = cell instanceof EditIndustryItemView ?
                cell :
                inflater.inflate(R.layout.fragment_profile_edit_industries_item, parent, false);

        // The cast relies on the row layout's root being an EditIndustryItemView.
        EditIndustryItemView itemView = (EditIndustryItemView) view;


        Industry industry = this.getItem(position);

        // configCell rebinds the industry and callback, so a recycled row shows the state of its
        // new position.
        itemView.configCell(industry, this.callback);

		return view;
	}
}
