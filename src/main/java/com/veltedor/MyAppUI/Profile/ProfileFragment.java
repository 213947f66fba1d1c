/*
 * Shows the member's profile in one fragment that switches between a read-only view mode and an
 * edit mode, kept in the editing flag. showMember copies a member into the fields and into the
 * industryIds working copy. setEditing enables the fields and buttons and rebuilds the options
 * menu, whose single action reads from the same flag. saveInfo chains two requests and finishSave
 * returns to view mode, while onBackPressed drops edits by redisplaying the stored member. A
 * picked photo is uploaded on its own as soon as it arrives, apart from Save.
 */
package com.veltedor.MyAppUI.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.IndustriesManager;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.MemberInfo;
import com.veltedor.MyAppAPI.Models.Product;
import com.veltedor.MyAppAPI.Models.ProfessionalInfo;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.UrlUtilities;
import com.veltedor.MyAppUI.CameraAndImageSelection.CameraOrImagePickerActivity;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The member's own profile: photo, basic details, membership and, when the product has it,
 * professional info. Edit enables the fields, the photo change and the industries list; Save sends
 * the basic details and then the professional info. Guests get no Edit action.
 */
public class ProfileFragment extends Fragment {

    /**
     * Matched in onActivityResult to recognise the picker's answer; any other request code is
     * ignored there.
     */
    private static final int PICK_PHOTO_REQUEST = 1;

    private ImageView photoImageView;
    private TextView initialsTextView;
    private Button changePhotoButton;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private TextView membershipTextView;
    private View professionalLayout;
    private EditText companyEditText;
    private EditText jobTitleEditText;
    private TextView industriesTextView;
    private Button editIndustriesButton;

    /**
     * The member last shown, changed in place after each successful save; null until the first
     * member callback with a result, and while null, Save, Back handling and photo uploads all do
     * nothing.
     */
    private Member member;
    /**
     * Besides enabling the fields, this flag picks the menu title and keeps late member callbacks
     * from overwriting what is being typed.
     */
    private boolean editing = false;
    /**
     * The working copy of the member's industry ids, changed by the industries list and sent on
     * Save.
     */
    private List<Integer> industryIds = new ArrayList<>();
    /**
     * The last industries list opened; the field is not cleared when the list closes, so isAdded,
     * not null, tells whether it is still showing.
     */
    private EditIndustriesFragment industriesFragment;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ProfileFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        photoImageView = (ImageView) view.findViewById(R.id.photoImageView);
        initialsTextView = (TextView) view.findViewById(R.id.initialsTextView);
        changePhotoButton = (Button) view.findViewById(R.id.changePhotoButton);
        firstNameEditText = (EditText) view.findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) view.findViewById(R.id.lastNameEditText);
        emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        phoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
        membershipTextView = (TextView) view.findViewById(R.id.membershipTextView);
        professionalLayout = view.findViewById(R.id.professionalLayout);
        companyEditText = (EditText) view.findViewById(R.id.companyEditText);
        jobTitleEditText = (EditText) view.findViewById(R.id.jobTitleEditText);
        industriesTextView = (TextView) view.findViewById(R.id.industriesTextView);
        editIndustriesButton = (Button) view.findViewById(R.id.editIndustriesButton);

        changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), CameraOrImagePickerActivity.class), PICK_PHOTO_REQUEST);
            }
        });
        editIndustriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIndustries();
            }
        });

        // The EditTexts keep the theme colour when disabled, so the view mode reads as plain text.
        int textColor = ThemeManager.currentTheme.darkTextColor;
        for (EditText editText : new EditText[] { firstNameEditText, lastNameEditText, emailEditText, phoneEditText, companyEditText, jobTitleEditText }) {
            editText.setTextColor(textColor);
        }
        changePhotoButton.setTextColor(ThemeManager.currentTheme.accentColor);
        editIndustriesButton.setTextColor(ThemeManager.currentTheme.accentColor);

        // Reapplies the current flag, false for a new instance, so freshly inflated fields and
        // buttons start in the matching mode.
        setEditing(editing);
        loadMember();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the edit item as the only item, so rebuilding the menu after each
        // setEditing never adds it twice.
        menu.clear();
        inflater.inflate(R.menu.edit, menu);
        // Example: in edit mode the action reads Save and tapping it calls saveInfo; in view mode
        // it reads Edit and tapping it only enables the fields.
        menu.findItem(R.id.actionEdit).setTitle(editing ? R.string.save : R.string.edit);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.actionEdit) {
            return super.onOptionsItemSelected(item);
        }

        if (editing) {
            saveInfo();
        } else {
            // setEditing invalidates the menu, which runs onCreateOptionsMenu again and flips the
            // title to Save.
            setEditing(true);
        }
        return true;
    }

    /**
     * Called by the More tab when Back is pressed while this screen is in its stack. Back over the
     * industries list only closes that list; otherwise edit mode ends and the edits are dropped.
     */
    public void onBackPressed() {
        if (industriesFragment != null && industriesFragment.isAdded()) {
            // The edits are kept here, so the user comes back to the form with what they typed.
            return;
        }

        if (editing && member != null) {
            setEditing(false);
            // Redisplaying the stored member puts back its saved values, discards typed text and
            // rebuilds industryIds from the member's list.
            showMember(member);
        }
    }

    private void loadMember() {
        // The cache answers at once, the web later; edits in progress are not overwritten.
        ApiServiceCallback<Member> memberCallback = new ApiServiceCallback<Member>() {
            @Override
            public void result(Member result, ApiServiceErrorInfo error) {
                // The answer may arrive after the fragment has left its activity; touching views,
                // getString or the action bar would then fail.
                if (getActivity() == null) {
                    return;
                }

                // A missing member with no error shows nothing; an alert appears only when error
                // info came with it.
                if (result == null) {
                    if (error != null) {
                        showError(error.errorMessage);
                    }
                    return;
                }

                // While editing, a later answer is kept out of the fields so typed text survives;
                // this.member then keeps the earlier value.
                if (!editing) {
                    showMember(result);
                }
                // The action bar and menu are set up only once a member exists, so the Edit action
                // does not appear before there is something to edit.
                setUpActionBar();
            }
        };
        MembersManager.getMember(memberCallback, memberCallback);

        // Fills the industries cache that the industry names are read from.
        IndustriesManager.getIndustries(new ApiServiceCollectionCallback<Industry>() {
            @Override
            public void result(List<Industry> result, ApiServiceErrorInfo error) {
                // The result and error are ignored; the text is rebuilt from industryIds, whose
                // names come from the cache this call fills, and it is empty if the member has not
                // arrived yet.
                industriesTextView.setText(Industry.getStringFromList(industryIds));
            }
        });
    }

    private void setUpActionBar() {
        // The cast requires the host activity to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.my_profile));
            actionBar.show();
        }
        setHasOptionsMenu(!LocalCacheManager.isGuest);
    }

    private void showMember(Member member) {
        // Stored first because showPhoto reads the field, not the parameter.
        this.member = member;

        firstNameEditText.setText(member.firstName);
        lastNameEditText.setText(member.lastName);
        emailEditText.setText(member.emailAddress);
        phoneEditText.setText(member.phoneNumber);
        showPhoto();

        MemberInfo info = member.memberInfo;
        // Without memberInfo the membership line is hidden; a missing renewal date fills its slot
        // in the string with an empty string.
        membershipTextView.setVisibility(info == null ? View.GONE : View.VISIBLE);
        if (info != null) {
            membershipTextView.setText(getString(R.string.profile_membership, info.organizationName, info.membershipType,
                    info.membershipNumber, info.renewalDate == null ? "" : DateFormat.getDateInstance(DateFormat.LONG).format(info.renewalDate)));
        }

        Product product = OrganizationManager.product;
        // Visible only when a product is known and its featureFlags has the ProfessionalInfo bit
        // set; saveInfo later reads this visibility to decide whether to send professional info.
        professionalLayout.setVisibility(product != null && (product.featureFlags & Product.ProfessionalInfo) != 0 ? View.VISIBLE : View.GONE);

        ProfessionalInfo professionalInfo = member.professionalInfo;
        companyEditText.setText(professionalInfo == null ? "" : professionalInfo.companyName);
        jobTitleEditText.setText(professionalInfo == null ? "" : professionalInfo.jobTitle);
        // A fresh list rather than the member's own, so ticking boxes never changes
        // member.professionalInfo before a save succeeds.
        industryIds = new ArrayList<>();
        if (professionalInfo != null && professionalInfo.industryIds != null) {
            industryIds.addAll(professionalInfo.industryIds);
        }
        industriesTextView.setText(Industry.getStringFromList(industryIds));
    }

    private void showPhoto() {
        // Example: "ada" and "lovelace" give the initials "AL", handed to the loader together with
        // initialsTextView.
        ImageAssetImageView.loadAssetIntoCircularView(photoImageView, member.photo, initialsTextView,
                (initial(member.firstName) + initial(member.lastName)).toUpperCase());
    }

    private static String initial(String name) {
        // A null or empty name adds nothing, so a member with only a last name gets one letter.
        return ApiUtilities.isStringNullOrEmpty(name) ? "" : name.substring(0, 1);
    }

    private void setEditing(boolean editing) {
        this.editing = editing;

        // The same six fields as the colour loop in onCreateView; a new field has to be added to
        // both arrays.
        for (EditText editText : new EditText[] { firstNameEditText, lastNameEditText, emailEditText, phoneEditText, companyEditText, jobTitleEditText }) {
            editText.setEnabled(editing);
        }
        changePhotoButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        editIndustriesButton.setVisibility(editing ? View.VISIBLE : View.GONE);

        // Skipped when the fragment has no activity; the menu is rebuilt from the new flag
        // otherwise.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Sends the basic details, then (for products with professional info) the professional info.
     * The cached member changes only after the server accepted each part. On an error the screen
     * stays in edit mode.
     */
    private void saveInfo() {
        if (member == null) {
            return;
        }

        // A separate object with only the id and the four trimmed fields, so member itself is
        // untouched until the server accepts the change.
        final Member edited = new Member();
        edited.id = member.id;
        edited.firstName = firstNameEditText.getText().toString().trim();
        edited.lastName = lastNameEditText.getText().toString().trim();
        edited.emailAddress = emailEditText.getText().toString().trim();
        edited.phoneNumber = phoneEditText.getText().toString().trim();

        MembersManager.updateBasicMember(edited, new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo error) {
                if (getActivity() == null) {
                    return;
                }
                if (error != null) {
                    showError(error.errorMessage);
                    return;
                }

                // Copied into member only after success; on an error, member and the typed fields
                // stay as they are and the screen stays in edit mode.
                member.firstName = edited.firstName;
                member.lastName = edited.lastName;
                member.emailAddress = edited.emailAddress;
                member.phoneNumber = edited.phoneNumber;

                // Products without professional info finish after this one request.
                if (professionalLayout.getVisibility() != View.VISIBLE) {
                    finishSave();
                    return;
                }

                final ProfessionalInfo info = new ProfessionalInfo();
                info.companyName = companyEditText.getText().toString().trim();
                info.jobTitle = jobTitleEditText.getText().toString().trim();
                // A copy, so ticks made while the request is in flight do not change what is sent
                // or what becomes member.professionalInfo.
                info.industryIds = new ArrayList<>(industryIds);

                MembersManager.updateProfessionalInfo(info, new ApiServiceCallback<GenericJsonSerializableObject>() {
                    @Override
                    public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo error) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (error != null) {
                            showError(error.errorMessage);
                            return;
                        }

                        // If this second request fails, the basic details are already saved and
                        // copied into member; tapping Save again sends both parts again.
                        member.professionalInfo = info;
                        finishSave();
                    }
                });
            }
        });
    }

    private void finishSave() {
        // Closes the industries list if Save was tapped over it.
        if (industriesFragment != null && industriesFragment.isAdded()) {
            // Pops the last back-stack entry, which is the one openIndustries added.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        setEditing(false);
        // Redisplays from member, so the fields show the trimmed values and industryIds is rebuilt
        // from the saved list.
        showMember(member);
    }

    private void openIndustries() {
        // A new list each time; the field then points at the one now open.
        industriesFragment = new EditIndustriesFragment();
        industriesFragment.callback = industryChangedCallback;

        // Added over the placeholder rather than replacing, so this fragment and its edits stay
        // underneath; the back-stack entry lets Back and finishSave pop it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.more_frame_placeholder, industriesFragment, industriesFragment.toString())
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
                .addToBackStack(industriesFragment.toString())
                .commit();
    }

    /**
     * The industries list reads and changes the working copy of the ids.
     */
    private final EditIndustryItemView.IndustryChangedCallback industryChangedCallback = new EditIndustryItemView.IndustryChangedCallback() {
        @Override
        public boolean isMemberIndustry(int industryId) {
            // The int is boxed and compared by value.
            return industryIds.contains(industryId);
        }

        @Override
        public void onChange(Industry industry, boolean checked) {
            // A checked id is added only once; unchecking an id that is absent changes nothing.
            if (checked && !industryIds.contains(industry.id)) {
                industryIds.add(industry.id);
            } else if (!checked) {
                // Boxing picks remove(Object): remove(int) would remove by index, so id 7 removes
                // the value 7, not the eighth entry.
                industryIds.remove(Integer.valueOf(industry.id));
            }
            industriesTextView.setText(Industry.getStringFromList(industryIds));
        }
    };

    /**
     * The picked image (a content Uri in getData) is uploaded at once as the new photo, behind a
     * progress dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled picks and empty results, and a missing member,
        // since the uploaded photo is stored on it.
        if (requestCode != PICK_PHOTO_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || member == null) {
            return;
        }

        Uri uri = data.getData();
        Bitmap bitmap;
        try {
            // An unreadable Uri throws IOException, which shows the generic update error and skips
            // the upload.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            bitmap = UrlUtilities.getRotatedBitmap(getActivity(), uri, bitmap);
        } catch (IOException exception) {
            showError(getString(R.string.update_error));
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.uploading));
        // The user cannot dismiss it; only the upload callback does.
        progressDialog.setCancelable(false);
        progressDialog.show();

        MembersManager.updateProfilePhoto(bitmap, new ApiServiceCallback<ImageAsset>() {
            @Override
            public void result(ImageAsset asset, ApiServiceErrorInfo error) {
                // Dismissed before the activity check, so the dialog is closed in every outcome.
                progressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                if (asset == null || error != null) {
                    // A null asset without error info falls back to the generic update error text.
                    showError(error != null ? error.errorMessage : getString(R.string.update_error));
                    return;
                }

                // Only the photo is updated, whatever the edit mode.
                member.photo = asset;
                showPhoto();
            }
        });
    }

    private void showError(String message) {
        // Needs an attached activity; every path that reaches it first checks getActivity, except
        // the bitmap error in onActivityResult, which runs while the fragment is receiving a
        // result.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
