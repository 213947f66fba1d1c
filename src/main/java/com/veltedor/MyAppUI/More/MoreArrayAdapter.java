/*
 * Backs the More menu list with MoreItem rows, each holding an id, an icon glyph string, a label
 * and a font asset path; getView binds each row into a MoreItemView.
 */
package com.veltedor.MyAppUI.More;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppUI.R;

import java.util.List;

class MoreArrayAdapter extends ArrayAdapter<MoreArrayAdapter.MoreItem> {
	static class MoreItem {
		public int id;
		public String icon;
		public String text;
		public String font;

		MoreItem(int id, String icon, String text, String font) {
			this.id = id;
			this.icon = icon;
			this.text = text;
			this.font = font;
		}
	}

	private LayoutInflater inflater;

	MoreArrayAdapter(Context context, int resource) {
		super(context, resource);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clears before adding, so the adapter ends up holding only the given items; an empty list
	 * leaves it empty.
	 */
	void updateData(List<MoreItem> list) {
		clear();
		for (MoreItem course : list) {
			add(course);
		}
		notifyDataSetChanged();
	}

	/**
	 * Linear scan over the current rows; returns -1 when no row has that id.
	 */
	int indexOfItemWithId(int id) {
		for (int i = 0; i < this.getCount(); i++) {
			if (this.<MoreItem>getItem(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// Reuses convertView only when it is already a MoreItemView; otherwise it inflates the row
		// layout, whose root must be a MoreItemView for the cast.
		MoreItemView cell = (convertView instanceof MoreItemView) ?
				(MoreItemView) convertView :
				(MoreItemView) inflater.inflate(R.layout.fragment_more_item, parent, false);

		cell.configCell(getItem(position));

		return cell;
	}
}
