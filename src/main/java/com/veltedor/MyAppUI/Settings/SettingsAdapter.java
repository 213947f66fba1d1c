/*
 * Backs the settings list with one flat row sequence: a header at row 0, the member settings, a
 * second header, then the categories. Row numbers map to list indexes by offsetting past the
 * headers. The adapter keeps the lists it is given by reference, so checkbox edits made through
 * SettingsListItem change the same objects that getSettings and getCategories return for saving.
 */
package com.veltedor.MyAppUI.Settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Shared.SimpleListHeader;

import java.util.ArrayList;
import java.util.List;

class SettingsAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * Static, so each new adapter overwrites the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    private List<EventCategory> settings = new ArrayList<>();
    private List<EventCategory> categories = new ArrayList<>();

    private Context context;
    private boolean isEditable = false;

    SettingsAdapter(@NonNull Context c) {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Assigns the given lists rather than copying them, so later changes the caller makes to them
     * show up here too.
     */
    void updateData(List<EventCategory> cats, List<EventCategory> sets) {
        settings = sets;
        categories = cats;

        notifyDataSetChanged();
    }

    void enterEditMode() {
        isEditable = true;
        notifyDataSetChanged();
    }

    List<EventCategory> getSettings() {
        return settings;
    }

    List<EventCategory> getCategories() {
        return categories;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        // With 5 settings, the headers are rows 0 and 6.
        if (position == 0 || position == (settings.size() + 1))
            type = TYPE_HEADER;

        return type;
    }

    @Override
    public int getCount() {
        // header + settings.size + secondHeader + categories.count
        return 1 + settings.size() + 1 + categories.size();
    }

    @Override
    public EventCategory getItem(int index) {
        // With 5 settings, row 4 maps to settings.get(3) and row 8 maps to categories.get(8 - 7) =
        // get(1). Header rows are never passed here by getView.
        return (index <= settings.size() ? settings.get(index - 1) :
                categories.get(index - (settings.size() + 2)));
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    int indexOfFirstCategory() {
        if (categories.size() == 0)
            return -1;
        // This is the list row of the first category, after both headers and the settings; with 5
        // settings it is row 7.
        return 1 + settings.size() + 1;
    }

    int indexOfSmsSetting() {
        // Finds the first setting whose lower-cased name contains "text message" and returns its
        // row, which is its list index plus 1 for the top header, or -1 if there is none.
        final EventCategory setting = CollectionUtilities.first(settings, new CollectionUtilities.Predicate<EventCategory>() {
            @Override
            public boolean evaluate(EventCategory item) {
                return item.name.toLowerCase().indexOf("text message") != -1;
            }
        });
        if (setting == null) {
            return -1;
        }

        return settings.indexOf(setting) + 1;
    }

    @NonNull
    @Override
    public View getView(int index, View view, @NonNull ViewGroup viewGroup) {
        final int type = getItemViewType(index);

        if (type == TYPE_ITEM) {
            // A recycled view is reused only if it is already the right class; otherwise a fresh
            // one is inflated.
            SettingsListItem item = view instanceof SettingsListItem ?
                    (SettingsListItem)view : (SettingsListItem)inflater.inflate(R.layout.fragment_settings_list_item, viewGroup, false);

            final EventCategory ec = getItem(index);
            item.configCell(ec, isEditable);

            return item;
        }

        SimpleListHeader header = view instanceof SimpleListHeader ? (SimpleListHeader)view :
                (SimpleListHeader)inflater.inflate(R.layout.fragment_simple_list_header, viewGroup, false);
        // Row 0 is the settings header, and the only other header row is the categories one.
        header.configCell(index == 0 ? context.getString(R.string.settings) : context.getString(R.string.categories));

        return header;
    }
}
