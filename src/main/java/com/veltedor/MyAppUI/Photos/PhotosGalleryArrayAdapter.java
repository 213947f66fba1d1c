/*
 * Supplies the images of one album to a grid, one GalleryCellView per image. updateData swaps in a
 * new list, and a null list leaves the grid empty.
 */
package com.veltedor.MyAppUI.Photos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppUI.R;

import java.util.ArrayList;
import java.util.List;

class PhotosGalleryArrayAdapter extends ArrayAdapter<ImageAsset>
{
    private LayoutInflater inflater = null;

    PhotosGalleryArrayAdapter(@NonNull Context context, int resource)
    {
        super(context, resource, new ArrayList<ImageAsset>());

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void updateData(List<ImageAsset> assets)
    {
        clear();

        if (assets == null)
        {
            notifyDataSetChanged();
            return;
        }

        addAll(assets);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = convertView;
        // A recycled view is reused only if it is already a gallery cell. The cast requires the
        // root of fragment_photos_gallery_image_view to be a GalleryCellView.
        if (!(view instanceof GalleryCellView))
        {
            view = this.inflater.inflate(R.layout.fragment_photos_gallery_image_view, parent, false);
        }

        GalleryCellView cell = (GalleryCellView)view;
        cell.configCell(getItem(position));

        return view;
    }
}
