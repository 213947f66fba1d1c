/*
 * Shows one album's images in a grid and, for members allowed to upload, lets the user pick images
 * and add them to the album. album must be set before the view is created. loadAlbumData then
 * reloads it, fills the grid, and runs again after a batch finishes. Uploads run one file at a
 * time: uploadNextUri reads and uploads the file at currentUploadIndex, registers it with
 * AlbumManager.addImage, then calls itself for the next file. uriUploadList, currentUploadIndex
 * and uploadProgressDialog hold the batch state across these callbacks.
 */
package com.veltedor.MyAppUI.Photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallbackWithProgress;
import com.veltedor.MyAppAPI.Managers.AlbumManager;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Services.ImageAssetService;
import com.veltedor.MyAppAPI.Services.UploadResponse;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.UrlUtilities;
import com.veltedor.MyAppUI.CameraAndImageSelection.CameraOrImagePickerActivity;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.HelpOverlayUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

public class PhotosGalleryFragment extends Fragment
{
    /**
     * Becomes true after the first successful image upload, before that image is added to the
     * album, and is never reset.
     */
    private boolean assetWasUploaded = false;
    public Album album;
    private PhotosGalleryArrayAdapter adapter;
    private int currentUploadIndex;
    private GridView gridView;
    /**
     * Non-null from a grid tap until onBackPressed clears it; hasFragmentVisible reports only this
     * field.
     */
    private PhotosGallerySwipeImagesFragment swipeImagesFragment;
    private Toolbar toolbar;
    private Button uploadButton;
    private ProgressDialog uploadProgressDialog;
    private List<Uri> uriUploadList;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The viewer opens at the tapped position within the current album. It is added
                // over the grid with a back stack entry.
                swipeImagesFragment = new PhotosGallerySwipeImagesFragment();
                swipeImagesFragment.album = album;
                swipeImagesFragment.imageIndex = position;

                getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.photos_fragment_container, swipeImagesFragment, swipeImagesFragment.toString())
                    .addToBackStack(swipeImagesFragment.toString())
                    .commit();
            }
        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_photos_gallery, container, false);
        this.toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        this.uploadButton = (Button)view.findViewById(R.id.uploadButton);

        this.gridView = (GridView)view.findViewById(R.id.gridView);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(this.itemClickListener);

        this.adapter = new PhotosGalleryArrayAdapter(getContext(), 0);
        this.gridView.setAdapter(this.adapter);

        // album must be non-null here. The grid stays empty until loadAlbumData returns.
        this.toolbar.setTitle(this.album.name);

        this.applyTheme();
        this.loadAlbumData();
        this.loadMemberData();

        return view;
    }

    public boolean hasFragmentVisible()
    {
        return (this.swipeImagesFragment != null);
    }

    /**
     * Only forgets the swipe viewer, so the next back press is treated as leaving the gallery; it
     * pops no fragment itself.
     */
    public void onBackPressed()
    {
        this.swipeImagesFragment = null;
    }

    public boolean getAssetWasUploaded()
    {
        return this.assetWasUploaded;
    }

    private void applyTheme()
    {
        ApplicationTheme theme = ThemeManager.currentTheme;

        this.toolbar.setTitleTextColor(theme.lightTextColor);
    }

    private void loadAlbumData()
    {
        AlbumManager.getAlbumDetails(this.album.id, new ApiServiceCallback<Album>()
            {
                @Override
                public void result(Album album, ApiServiceErrorInfo errorInfo)
                {
                    // Replaces the caller's album with the freshly loaded one, so later uploads
                    // and reloads use its details. A failed load keeps the album and grid.
                    if (album == null) return;
                    PhotosGalleryFragment.this.album = album;
                    PhotosGalleryFragment.this.adapter.updateData(album.imageAssets);
                }
            });
    }

    private void loadMemberData()
    {
        // Hidden until setupUpload confirms the member may upload. INVISIBLE keeps the button's
        // space in the layout.
        this.uploadButton.setVisibility(View.INVISIBLE);

        MembersManager.getMember(new ApiServiceCallback<Member>()
            {
                @Override
                public void result(Member data1, final ApiServiceErrorInfo errorInfo1)
                {
                    if (data1 != null)
                    {
                        setupUpload(data1);
                        return;
                    }

                    // If the first request yields no member, a second request passes the callback
                    // in the other argument. Its result goes to setupUpload even when it is null.
                    MembersManager.getMember(null, new ApiServiceCallback<Member>()
                        {
                            @Override
                            public void result(Member data2, ApiServiceErrorInfo errorInfo2)
                            {
                                setupUpload(data2);
                            }
                        });
                }
            }, null);
    }

    private void setupUpload(Member member)
    {
        // Requires member info that allows media uploads and a non-guest session; otherwise the
        // button stays hidden.
        if (member == null || member.memberInfo == null || member.memberInfo.canUploadMedia == false || LocalCacheManager.isGuest)
        {
            return;
        }

        this.uploadButton.setVisibility(View.VISIBLE);
        this.uploadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), CameraOrImagePickerActivity.class);
                    intent.putExtra("multipleSelection", true);
                    // Request code 1 is the only code onActivityResult accepts.
                    startActivityForResult(intent, 1);
                }
            });

        // Called after the button is made visible, because showHelpOverlay does nothing while the
        // button is hidden.
        this.showHelpOverlay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK || requestCode != 1 || data == null) return;

        this.uriUploadList = new ArrayList<>();

        // Multiple selections arrive as ClipData. A result with some other action and no ClipData
        // leaves the list empty, so nothing is uploaded.
        if (data.getClipData() != null)
        {
            ClipData clipData = data.getClipData();
            for (int index = 0; index < clipData.getItemCount(); index++)
            {
                Uri uri = clipData.getItemAt(index).getUri();
                this.uriUploadList.add(uri);
            }
        }
        else if (data.getAction() == null || data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))
        {
            // Single selection or camera capture.
            Uri uri = data.getData();
            this.uriUploadList.add(uri);
        }

        if (this.uriUploadList.size() == 0) return;

        this.uploadProgressDialog = new ProgressDialog(getActivity());
        this.uploadProgressDialog.setTitle(getString(R.string.please_wait));
        this.uploadProgressDialog.setMessage(getString(R.string.uploading));
        this.uploadProgressDialog.setIndeterminate(false);
        this.uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.uploadProgressDialog.setProgress(0);
        this.uploadProgressDialog.setMax(100);
        this.uploadProgressDialog.show();

        this.currentUploadIndex = 0;
        // Each file gets an equal share of the 100-step bar; with 4 files, each file covers 25
        // steps.
        this.uploadNextUri(100.0 / this.uriUploadList.size());
    }

    /**
     * Expects currentUploadIndex to point inside uriUploadList. The bitmap returned by
     * UrlUtilities.getRotatedBitmap, not the raw one, is what gets uploaded.
     */
    private void uploadNextUri(final double percentPerFile)
    {
        Uri uri = this.uriUploadList.get(this.currentUploadIndex);

        try
        {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            // A missing bitmap closes the dialog and ends the batch with no error message.
            if (bitmap == null)
            {
                uploadProgressDialog.dismiss();
                return;
            }

            bitmap = UrlUtilities.getRotatedBitmap(getActivity(), uri, bitmap);

            ImageAssetService.uploadImage(bitmap, String.valueOf(this.album.id), new ApiServiceCallbackWithProgress<UploadResponse>()
                {
                    @Override
                    public void progress(int progress)
                    {
                        // Progress is the completed files plus this file's fraction, scaled and
                        // truncated. For example, file index 1 of 4 at 50% gives (1 + 0.5) * 25 =
                        // 37.5, shown as 37.
                        uploadProgressDialog.setProgress((int)((currentUploadIndex + (progress / 100.0)) * percentPerFile));
                    }

                    @Override
                    public void result(UploadResponse data, ApiServiceErrorInfo errorInfo)
                    {
                        // A failed upload shows the error and stops the batch. currentUploadIndex
                        // is not advanced and later files are not sent.
                        if (errorInfo != null)
                        {
                            showError(errorInfo);
                            return;
                        }

                        assetWasUploaded = true;
                        // Registers the uploaded image's URL and size with the fragment's album
                        // field as it is at this moment, which loadAlbumData may have replaced
                        // since the batch began.
                        AlbumManager.addImage(data.url, data.uploadBitmap.getWidth(), data.uploadBitmap.getHeight(), album, new ApiServiceCallback<Album>()
                            {
                                @Override
                                public void result(Album data, ApiServiceErrorInfo errorInfo)
                                {
                                    if (errorInfo != null)
                                    {
                                        showError(errorInfo);
                                        return;
                                    }

                                    // Advanced only after the image is added, so the next call
                                    // uploads the following file.
                                    currentUploadIndex += 1;

                                    // Are we done?
                                    if (currentUploadIndex == uriUploadList.size())
                                    {
                                        uploadProgressDialog.dismiss();
                                        // After the last file, the album is fetched again so the
                                        // grid shows the new images.
                                        loadAlbumData();
                                        return;
                                    }

                                    uploadNextUri(percentPerFile);
                                }
                            });
                    }
                });
        }
        catch (IOException e)
        {
            // A file that can't be read ends the batch with its error; files after it are not
            // uploaded.
            showError(new ApiServiceErrorInfo(0, "", e.getLocalizedMessage()));
        }
    }

    private void showError(ApiServiceErrorInfo errorInfo)
    {
        // Reached only during an upload, after onActivityResult has created uploadProgressDialog.
        uploadProgressDialog.dismiss();

        new AlertDialog.Builder(getActivity())
            .setTitle(AppContext.appName)
            .setPositiveButton(android.R.string.ok, null)
            .setMessage(errorInfo.errorMessage)
            .show();
    }

    private void showHelpOverlay()
    {
        if (this.uploadButton.getVisibility() != View.VISIBLE) return;

        // The string is the sequence id the showcase library uses to show this sequence only once.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "PhotosGalleryFragment");

        sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(getActivity(), this.uploadButton, getString(R.string.overlay_text_photos_upload_button)));

        sequence.start();
    }
}
