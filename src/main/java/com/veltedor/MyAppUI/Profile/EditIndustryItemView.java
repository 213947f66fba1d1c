/*
 * Shows one industry row, with a name label and a checkbox. Its child views are looked up in
 * onFinishInflate, so the row works only when inflated from the layout. configCell binds an
 * industry and callback, takes the checked state from isMemberIndustry, and disables the box for
 * guests. A click reports the new state through onChange; the row itself stores no membership.
 */
package com.veltedor.MyAppUI.Profile;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppUI.R;

public class EditIndustryItemView extends RelativeLayout {

    private TextView nameTextView;
    private AppCompatCheckBox checkbox;

    private IndustryChangedCallback callback;
    /**
     * Both fields are replaced on every configCell, because the adapter recycles rows across
     * positions.
     */
    private Industry industry;


    public EditIndustryItemView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }



    //region View Cycle

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();


        this.nameTextView = (TextView)this.findViewById(R.id.nameTextView);
        this.checkbox = (AppCompatCheckBox)this.findViewById(R.id.checkbox);

        // Attached once, but the listener reads the fields at click time, so a recycled row
        // reports the industry it currently shows.
        this.checkbox.setOnClickListener(checkBoxOnClickListener);

    }

    //endregion



    //region Cell Config

    public void configCell(Industry industry, IndustryChangedCallback callback) {

        this.industry = industry;
        this.callback = callback;

        this.nameTextView.setText(industry.name);

        // The state always comes from the callback, so a recycled row never carries a tick over
        // from its previous industry.
        boolean checked = this.callback.isMemberIndustry(industry.id);
        this.checkbox.setChecked(checked);
        // Guests see the box but cannot change it; the flag is read again on every bind.
        this.checkbox.setEnabled(!LocalCacheManager.isGuest);
    }


    /**
     * isMemberIndustry gives a row's initial state, and onChange receives each user toggle.
     */
    interface IndustryChangedCallback {

        boolean isMemberIndustry(int industryId);

        void onChange(Industry industry, boolean checked);
    }

    //endregion


    private final OnClickListener checkBoxOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // The checkbox has already toggled before this listener runs, so isChecked gives the
            // new state.
            callback.onChange(industry, checkbox.isChecked());
        }
    };
}
