/*
 * Pages an album for a ViewPager, creating one PhotosGallerySingleImageFragment per image. It
 * tracks the current page so that only that page loads its full-size image. setCurrentItemPosition
 * demotes the old page and promotes the new one, fetching both through instantiateItem. getItem
 * marks a newly created page current if its position matches. album must be set before the pager
 * calls getCount.
 */
package com.veltedor.MyAppUI.Photos;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.veltedor.MyAppAPI.Models.Album;

class SwipeImageAdapter extends FragmentStatePagerAdapter {

    private FragmentManager fragmentManager;
    /**
     * Kept as the container argument for instantiateItem when looking up the old and new page
     * fragments.
     */
    private ViewPager viewPager;

    SwipeImageAdapter(FragmentManager fragmentManager, ViewPager viewPager) {

        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        this.viewPager = viewPager;
    }


    Album album;

    @Override
    public int getCount() {

        return this.album.imageAssets.size();
    }


    /**
     * -1 means no page has been marked, so the first setCurrentItemPosition has no old page to
     * demote.
     */
    private int currentItemPosition = -1;

    @Override
    public Fragment getItem(int position) {

        PhotosGallerySingleImageFragment f = new PhotosGallerySingleImageFragment();
        f.imageAsset = this.album.imageAssets.get(position);
        // A page rebuilt after the pager destroyed it gets the right flag from its creation.
        f.setIsCurrentFragment(position == this.currentItemPosition);

        return f;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // Example: position 0 is titled "OBJECT 1".
        return "OBJECT " + (position + 1);
    }


    void setCurrentItemPosition(int position) {

        if (this.currentItemPosition == position) {

            return;
        }

        // instantiateItem returns the existing fragment for that position, or builds one through
        // getItem if none is held.
        PhotosGallerySingleImageFragment oldFragment =
                this.currentItemPosition == -1 ?
                        null :
                        (PhotosGallerySingleImageFragment)this.instantiateItem(this.viewPager, this.currentItemPosition);

        if (oldFragment != null) {

            oldFragment.setIsCurrentFragment(false);
        }

        this.currentItemPosition = position;

        // currentItemPosition is already updated, so a fragment created here by getItem starts as
        // current; the following setIsCurrentFragment(true) then returns early.
        PhotosGallerySingleImageFragment newFragment =
                (PhotosGallerySingleImageFragment)this.instantiateItem(this.viewPager, this.currentItemPosition);

        if (newFragment != null) {

            newFragment.setIsCurrentFragment(true);
        }
    }
}
