/*
 * Supplies album rows to a list and shows only the albums the current member may see. updateMember
 * stores the member's categories, and updateData reads them when it filters a new list, so
 * updateMember should run first for the filter to use them. goToAlbum swaps the rows for the
 * stored list or for an album's children, without filtering.
 */
package com.veltedor.MyAppUI.Photos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppUI.R;

import java.util.ArrayList;
import java.util.List;

class AlbumsArrayAdapter extends ArrayAdapter<Album>
{
    private LayoutInflater inflater = null;
    /**
     * The unfiltered list last passed to updateData; goToAlbum(null) shows it again.
     */
    private List<Album> albumList;
    /**
     * Starts as an empty list and is never null, so the filter can call size() before any member
     * arrives.
     */
    private List<EventCategory> memberCategories;

    AlbumsArrayAdapter(@NonNull Context context, int resource, @NonNull List<Album> albums)
    {
        super(context, resource, albums);

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.memberCategories = new ArrayList<>();
    }

    public void updateMember(Member member)
    {
        if (member != null && member.memberInfo != null && member.memberInfo.categories != null)
        {
            this.memberCategories = member.memberInfo.categories;
        }
        else
        {
            this.memberCategories = new ArrayList<>();
        }
    }

    void updateData(List<Album> albumList)
    {
        this.albumList = albumList;
        clear();

        if (albumList == null)
        {
            notifyDataSetChanged();
            return;
        }

        final boolean zeroLengthCategoryList = (this.memberCategories.size() == 0);

        List<Album> matchedAlbums = CollectionUtilities.where(albumList, new CollectionUtilities.Predicate<Album>()
            {
                @Override
                public boolean evaluate(Album album)
                {
                    // Use an object like this one if they have no specified targeted categories.
                    if (album.categoryIds.size() == 0) return true;

                    // An album that targets categories is hidden when the member has none.
                    // Otherwise it is kept if any of its ids matches a member category flagged
                    // isMemberCategory. For example, ids [3, 7] are kept against member category 7
                    // when it is flagged, and hidden when it is not flagged.
                    if (zeroLengthCategoryList) return false;

                    for (int categoryId : album.categoryIds)
                    {
                        for (EventCategory category : memberCategories)
                        {
                            if (category.id == categoryId && category.isMemberCategory)
                            {
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });

        addAll(matchedAlbums);
        notifyDataSetChanged();
    }

    void goToAlbum(Album albumToShow)
    {
        // Replaces the rows without the category filter. A null argument restores the list last
        // given to updateData; otherwise the album's own childAlbums are shown.
        clear();

        // Top-level album was selected.
        if (albumToShow == null)
        {
            addAll(this.albumList);
        }
        else
        {
            addAll(albumToShow.childAlbums);
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = convertView;
        // A recycled view is reused only if it is already an album cell. The cast below requires
        // the root of fragment_photos_album_view to be an AlbumCellView.
        if (!(view instanceof AlbumCellView))
        {
            view = this.inflater.inflate(R.layout.fragment_photos_album_view, parent, false);
        }

        AlbumCellView cell = (AlbumCellView)view;
        cell.configCell(getItem(position));

        return view;
    }
}
