/*
 * Runs the photos tab: it fetches an album by id and then either lists its child albums or opens a
 * gallery for it. loadAlbum requests the album details. handledLoadedAlbum then fills
 * AlbumsArrayAdapter for a folder, or pushes a PhotosGalleryFragment for any other album.
 * currentAlbum holds the album being shown and drives pull-to-refresh, back navigation and
 * re-filtering when the member arrives. initialAlbumId must be set before the view is created,
 * because onCreateView loads it at once.
 */
package com.veltedor.MyAppUI.Photos;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.AlbumManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppUI.MainTabBar.TabBarFragment;
import com.veltedor.MyAppUI.R;

import java.util.ArrayList;

public class PhotosFragment extends TabBarFragment
{
    private AlbumsArrayAdapter adapter;
    private ListView albumListView;
    private Album currentAlbum;
    public int initialAlbumId;
    private TextView messageTextView;
    private PhotosGalleryFragment photosGalleryFragment;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * A folder is fetched again so its children can be listed. Any other album opens the gallery
     * directly from the row's data, and the gallery reloads that album itself. currentAlbum is set
     * first so that refresh and back act on the tapped album.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Album album = adapter.getItem(position);
            StatisticsManager.logEvent("Photo Album Viewed", "Album Name", album.name);
            StatisticsManager.logEvent(StatisticsManager.ActionType.AlbumViewed, album.id);
            currentAlbum = album;

            if (album.isFolder)
            {
                loadAlbum(album.id);
                return;
            }

            showAlbumPhotos(album);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photos, container, false);
        this.messageTextView = (TextView)view.findViewById(R.id.messageTextView);
        this.swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // If no album has loaded yet, a refresh retries the initial album.
                    loadAlbum(currentAlbum != null ? currentAlbum.id : initialAlbumId);
                }
            });

        this.albumListView = (ListView)view.findViewById(R.id.albumListView);
        // The adapter starts empty; rows arrive through updateData once the album loads.
        this.adapter = new AlbumsArrayAdapter(getContext(), 0, new ArrayList<Album>());
        this.albumListView.setAdapter(this.adapter);
        this.albumListView.setOnItemClickListener(this.itemClickListener);

        this.messageTextView.setText(getResources().getString(R.string.loading_photos));
        this.currentAlbum = null;

        this.applyTheme();

        // The member comes from the cache, or from the web when none is cached yet; one that
        // arrives after the list was built filters the list again.
        ApiServiceCallback<Member> memberCallback = new ApiServiceCallback<Member>()
            {
                @Override
                public void result(Member data, ApiServiceErrorInfo errorInfo)
                {
                    adapter.updateMember(data);
                    // Only a folder that is already shown is re-filtered. If the member arrives
                    // first, handledLoadedAlbum applies the stored categories later.
                    if (currentAlbum != null && currentAlbum.isFolder) adapter.updateData(currentAlbum.childAlbums);
                }
            };
        MembersManager.getMember(memberCallback, MembersManager.getCurrentMember() == null ? memberCallback : null);
        loadAlbum(this.initialAlbumId);

        return view;
    }

    @Override
    public boolean onBackPressed()
    {
        // While a gallery is open, a back press first clears its swipe viewer if one is showing.
        // Only a back press with no viewer drops the gallery and reloads the parent of
        // currentAlbum. This branch returns false; the rest of the method returns true.
        if (this.photosGalleryFragment != null)
        {
            boolean wasGalleryVisible = this.photosGalleryFragment.hasFragmentVisible();
            this.photosGalleryFragment.onBackPressed();
            if (wasGalleryVisible == false)
            {
                this.photosGalleryFragment = null;
                loadAlbum(this.currentAlbum.parentId);
            }
            return false;
        }

        // An album with id 0 gets no reload. Otherwise the parent is loaded; for example, album 12
        // with parentId 5 loads album 5.
        if (this.currentAlbum != null && this.currentAlbum.id != 0)
        {
            loadAlbum(this.currentAlbum.parentId);
        }

        return true;
    }

    private void applyTheme()
    {
    }

    private void loadAlbum(int albumId)
    {
        // The list stays hidden and the loading text shows until the request returns. The refresh
        // spinner is stopped after the result is handled, whether or not the request failed.
        this.albumListView.setVisibility(View.GONE);
        this.messageTextView.setText(R.string.loading_photos);
        this.messageTextView.setVisibility(View.VISIBLE);
        AlbumManager.getAlbumDetails(albumId, new ApiServiceCallback<Album>()
            {
                @Override
                public void result(Album data, ApiServiceErrorInfo errorInfo)
                {
                    handledLoadedAlbum(data, errorInfo);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
    }

    private void handledLoadedAlbum(Album album, ApiServiceErrorInfo errorInfo)
    {
        // This is set before the error check so that a failed load replaces the loading text. On
        // failure the list stays hidden from loadAlbum and currentAlbum is kept.
        this.messageTextView.setText(R.string.no_albums);

        if (errorInfo != null)
        {
            this.adapter.updateData(new ArrayList<Album>());
            this.messageTextView.setVisibility(View.VISIBLE);
            return;
        }

        this.currentAlbum = album;

        if (this.currentAlbum.isFolder)
        {
            // Show album list
            this.adapter.updateData(album.childAlbums);
            this.messageTextView.setVisibility(View.GONE);
            this.albumListView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Show gallery
            showAlbumPhotos(album);
        }
    }

    private void showAlbumPhotos(Album album)
    {
        this.photosGalleryFragment = new PhotosGalleryFragment();
        this.photosGalleryFragment.album = album;

        // The album must be set before the commit, because the gallery reads it in onCreateView.
        // The gallery is added on top of the list rather than replacing it. The back stack entry
        // lets a back press pop it with the reverse animations.
        getFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
            .add(R.id.photos_fragment_container, this.photosGalleryFragment, this.photosGalleryFragment.toString())
            .addToBackStack(this.photosGalleryFragment.toString())
            .commit();
    }
}
