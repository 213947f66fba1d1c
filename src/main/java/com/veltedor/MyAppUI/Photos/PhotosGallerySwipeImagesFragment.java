/*
 * Shows one album as a full-screen swipe gallery, starting at imageIndex. A ViewPager backed by
 * SwipeImageAdapter shows one PhotosGallerySingleImageFragment per asset. Every page change goes
 * through updateUIForPosition, which records currentPosition and tells the adapter which page
 * should load full size. It also refreshes the caption, uploader, age and "n / total" title. The
 * share button is hidden or wired once the organization arrives, and it reads currentPosition at
 * click time. album and imageIndex must be set before the view is created.
 */
package com.veltedor.MyAppUI.Photos;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.ShareManager.ShareManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.HelpOverlayUtilities;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

public class PhotosGallerySwipeImagesFragment extends Fragment {

    /**
     * Set by the caller before onCreateView; the adapter and every caption lookup read it.
     */
    public Album album;
    public int imageIndex;

    private Toolbar toolbar;
    private ViewPager pager;
    private SwipeImageAdapter adapter;
    private View infoView;
    private TextView captionTextView;
    private TextView uploadedByTextView;
    private TextView postedDateTextView;
    private Button shareButton;

    /**
     * Written by updateUIForPosition and read by the share click, so sharing follows the page on
     * screen.
     */
    private int currentPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photos_gallery_swipe_images, container, false);

        this.toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        this.shareButton = (Button)view.findViewById(R.id.shareButton);
        this.pager = (ViewPager)view.findViewById(R.id.pager);
        this.infoView = view.findViewById(R.id.infoView);
        this.captionTextView = (TextView)view.findViewById(R.id.captionTextView);
        this.uploadedByTextView = (TextView)view.findViewById(R.id.uploadedByTextView);
        this.postedDateTextView = (TextView)view.findViewById(R.id.postedDateTextView);

        this.adapter = new SwipeImageAdapter(getChildFragmentManager(), this.pager);
        // The album must be handed over before setAdapter, because the pager asks getCount, which
        // reads album.imageAssets.
        this.adapter.album = this.album;
        this.pager.setAdapter(this.adapter);
        this.pager.setCurrentItem(this.imageIndex);

        // Called directly because the page-change listener is attached only after setCurrentItem,
        // so the start page would otherwise get no captions, no title and no full-size image.
        this.updateUIForPosition(imageIndex);

        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                PhotosGallerySwipeImagesFragment.this.updateUIForPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        OrganizationManager.getOrganization(false, new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization result, ApiServiceErrorInfo error) {

                // On error or with no organization, the button stays visible but gets no click
                // listener, so taps do nothing.
                if (error != null || result == null) {

                    return;
                }

                String pref = result.getFeatureValue("DisablePhotoShare");

                // The flag is compared case-insensitively: "TRUE" or "True" hide the button; any
                // other value, or none, leaves sharing enabled.
                if (pref != null && pref.toLowerCase().equals("true")) {

                    PhotosGallerySwipeImagesFragment.this.shareButton.setVisibility(View.GONE);
                }
                else {

                    PhotosGallerySwipeImagesFragment.this.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ImageAsset imageAsset = null;

                            try {

                                // Any exception here, such as an index past the end, leaves
                                // imageAsset null and the click does nothing.
                                imageAsset = album.imageAssets.get(currentPosition);
                            }
                            catch (Exception e) {

                            }

                            if (imageAsset == null) {

                                return;
                            }

                            ShareManager.shareImageAsset(getContext(), imageAsset);
                        }
                    });
                }
            }
        }, null);


        Typeface typeface = FontManager.getTypeface(this.getContext(), "fonts/fontello.ttf");
        // Marks the toolbar as holding icon glyphs drawn with the fontello typeface.
        FontManager.markAsIconContainer(this.toolbar, typeface);

        this.applyTheme();

        // Checks the share button's visibility at this moment, before or after the organization
        // reply, whichever comes first.
        showHelpOverlay();

        return view;
    }


    @SuppressLint("DefaultLocale")
    private void updateUIForPosition(int position) {

        this.currentPosition = position;

        this.adapter.setCurrentItemPosition(position);

        ImageAsset imageAsset = null;

        try {

            // A failed lookup, such as an index out of range, is swallowed and leaves imageAsset
            // null.
            imageAsset = this.album.imageAssets.get(position);
        }
        catch (Exception e) {

        }

        if (imageAsset == null) {

            // Only the three text fields are cleared; the toolbar title and the caption's
            // visibility keep their previous values.
            captionTextView.setText("");
            uploadedByTextView.setText("");
            postedDateTextView.setText("");

            return;
        }

        String userDetails = imageAsset.getUserName();

        this.captionTextView.setText(imageAsset.caption);
        // The caption is hidden when empty; it must be non-null, since length() is called on it.
        this.captionTextView.setVisibility(imageAsset.caption.length() == 0 ? View.GONE : View.VISIBLE);
        // The uploaded_by format string receives the user name; a null or empty name gives a blank
        // line instead.
        this.uploadedByTextView.setText(ApiUtilities.isStringNullOrEmpty(userDetails) ? "" : String.format(getString(R.string.uploaded_by), userDetails));
        this.postedDateTextView.setText(DateAgo.timeAgo(imageAsset.createdOn));

        // Example: position 0 of an album with 12 assets shows "1 / 12".
        this.toolbar.setTitle(String.format("%d / %d", position + 1, album.imageAssets.size()));
    }


    private void applyTheme() {

        // The current theme is read once per view creation; later theme changes apply only on the
        // next onCreateView.
        ApplicationTheme theme = ThemeManager.currentTheme;

        this.toolbar.setTitleTextColor(theme.lightTextColor);
        this.infoView.setBackgroundColor(theme.darkBGColor);
        this.captionTextView.setTextColor(theme.lightTextColor);
        this.uploadedByTextView.setTextColor(theme.lightTextColor);
        this.postedDateTextView.setTextColor(theme.lightTextColor);
    }


    private void showHelpOverlay() {

        // No overlay is shown for a button that is hidden or gone.
        if (this.shareButton.getVisibility() != View.VISIBLE) {

            return;
        }

        // The class name serves as the sequence id under which the library records that this
        // overlay was shown.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this.getActivity(), PhotosGallerySwipeImagesFragment.class.getSimpleName());

        sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(
                this.getActivity(),
                this.shareButton,
                this.getString(R.string.overlay_text_photos_share_button)));

        sequence.start();
    }
}
