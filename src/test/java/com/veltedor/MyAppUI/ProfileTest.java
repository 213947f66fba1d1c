/*
 * Robolectric tests that sign a member in through the More tab, open "My Profile" and drive the
 * screen, then check both the views and the test server's stored member record. The `profile`
 * helper waits until the member's details have filled the screen before any test reads it. Each
 * test toggles edit mode with `tapEditOrSave`: the first tap unlocks the fields and a second tap
 * saves them. The tests cover saving details and industries, leaving the industry picker early, a
 * refused email, a photo from the gallery, a guest without edit rights, and a failed load.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Managers.IndustriesManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppUI.CameraAndImageSelection.CameraOrImagePickerActivity;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Profile.EditIndustriesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ProfileTest extends MoreTabBase {

    /** Priya (organization 1, whose product has professional info) on her profile. */
    private View profile(MainTabBarActivity tabs) {
        // The details arrive asynchronously, so the helper waits until the first name field holds
        // text and then settles before handing the view back.
        View view = open(tabs, "My Profile").getView();
        await(() -> text(view, R.id.firstNameEditText).length() > 0);
        settle();
        return view;
    }

    @Test
    public void profileShowsTheMemberAndSavesEditedDetailsAndIndustries() {
        MainTabBarActivity tabs = moreTab("priya.nair@company.example", "Priya2024!", 8);
        View view = profile(tabs);
        // Industries are filled in separately from the other details, so the test waits for them
        // before checking anything.
        await(() -> text(view, R.id.industriesTextView).equals("Legal"));
        assertEquals("Priya", text(view, R.id.firstNameEditText));
        assertEquals("Nair", text(view, R.id.lastNameEditText));
        assertEquals("priya.nair@company.example", text(view, R.id.emailEditText));
        assertEquals("555-0115", text(view, R.id.phoneEditText));
        assertEquals("PN", text(view, R.id.initialsTextView));
        // Only the prefix is compared, so the renewal date that follows the label is left
        // unchecked.
        assertTrue(text(view, R.id.membershipTextView).startsWith("Harbor City Business Chamber\nMembership type: 2\nMembership number: HC-0105\nRenewal date: "));
        assertEquals(View.VISIBLE, view.findViewById(R.id.professionalLayout).getVisibility());
        assertEquals("Nair Legal", text(view, R.id.companyEditText));
        assertEquals("Partner", text(view, R.id.jobTitleEditText));
        // Fields start read-only; the tap below unlocks them without saving anything.
        assertFalse(view.findViewById(R.id.firstNameEditText).isEnabled());

        tapEditOrSave(tabs);
        assertTrue(view.findViewById(R.id.firstNameEditText).isEnabled());
        ((EditText) view.findViewById(R.id.firstNameEditText)).setText("Priyanka");
        ((EditText) view.findViewById(R.id.jobTitleEditText)).setText("Managing Partner");
        view.findViewById(R.id.editIndustriesButton).performClick();
        // Running the pending transactions makes the industry picker the fragment in the
        // placeholder at once, so it can be looked up on the next line.
        tabs.getSupportFragmentManager().executePendingTransactions();
        EditIndustriesFragment industries = (EditIndustriesFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder);
        ListView list = industries.getView().findViewById(R.id.listView);
        // Eight industries are expected, so position 7 is the last row, which must be Technology.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
        // Passing a null convertView makes the adapter build a fresh row, bound to its current
        // state.
        View technology = list.getAdapter().getView(7, null, list);
        assertEquals("Technology", text(technology, R.id.nameTextView));
        technology.findViewById(R.id.checkbox).performClick();
        // One click updates the profile's summary straight away: Legal stays selected and
        // Technology is appended, all before any save.
        assertEquals("Legal, Technology", text(view, R.id.industriesTextView));

        tapEditOrSave(tabs);
        // The save is done once professional info has been sent and the fields have locked again.
        await(() -> requests("/professionalinfo") > 0 && !view.findViewById(R.id.firstNameEditText).isEnabled());
        JsonObject priya = server.member(5);
        assertEquals("Priyanka", priya.get("FirstName").getAsString());
        assertEquals("Managing Partner", priya.getAsJsonObject("ProfessionalInfo").get("JobTitle").getAsString());
        // After adding Technology to Legal, the stored professional info holds exactly two
        // industry ids.
        assertEquals("[7,8]", priya.getAsJsonObject("ProfessionalInfo").get("IndustryIds").toString());
        // Saving also removes the industry picker from the screen.
        assertFalse(industries.isAdded());
        assertEquals("Priyanka", text(view, R.id.firstNameEditText));
    }

    @Test
    public void leavingIndustriesBeforeTheyArriveIsQuiet() {
        MainTabBarActivity tabs = moreTab("priya.nair@company.example", "Priya2024!", 8);
        View view = profile(tabs);
        tapEditOrSave(tabs);
        // The test counts the industry loads first, then backs out before the list can arrive. It
        // then waits for that load to finish, so the late answer lands after the picker is gone.
        long loads = requests("/industries");
        view.findViewById(R.id.editIndustriesButton).performClick();
        tabs.getSupportFragmentManager().executePendingTransactions();
        tabs.onBackPressed();
        tabs.getSupportFragmentManager().executePendingTransactions();
        await(() -> requests("/industries") > loads);
        settle();
        assertFalse(tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder) instanceof EditIndustriesFragment);
    }

    @Test
    public void aDetailTheServerRefusesIsShownAndEditingGoesOn() {
        MainTabBarActivity tabs = moreTab("priya.nair@company.example", "Priya2024!", 8);
        View view = profile(tabs);
        tapEditOrSave(tabs);
        ((EditText) view.findViewById(R.id.emailEditText)).setText("jamie.lee@company.example");
        tapEditOrSave(tabs);
        assertNotNull(awaitDialog("Email 'jamie.lee@company.example' is already taken."));
        // After the refusal the screen stays in edit mode, and the server's copy of the email is
        // unchanged.
        assertTrue(view.findViewById(R.id.emailEditText).isEnabled());
        assertEquals("priya.nair@company.example", server.member(5).get("Email").getAsString());
    }

    @Test
    public void theNewPhotoComesFromThePickerAndIsUploaded() throws Exception {
        MainTabBarActivity tabs = moreTab("priya.nair@company.example", "Priya2024!", 8);
        View view = profile(tabs);
        tapEditOrSave(tabs);
        view.findViewById(R.id.changePhotoButton).performClick();
        // This captures the request that opened the picker, so the picker's result can be handed
        // back to the tab activity later.
        ShadowActivity.IntentForResult toPicker = shadowOf(tabs).getNextStartedActivityForResult();
        CameraOrImagePickerActivity picker = next(tabs, CameraOrImagePickerActivity.class);

        // The gallery hands back a picture.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 PNG is encoded in memory. The content resolver is then told to serve those bytes
        // for the gallery URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(tabs.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        find(picker, Button.class, "Gallery").performClick();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // This stands in for the gallery returning the chosen image. The picker then finishes, and
        // its result is relayed back to the tab activity.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(picker.isFinishing());
        shadowOf(tabs).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The upload counts as complete once the stored member gains a photo image id. That id
        // must name a stored image and match the signed-in member's photo.
        await(() -> server.member(5).has("PhotoImageId"));
        settle();
        assertNotNull(server.image(server.member(5).get("PhotoImageId").getAsInt()));
        assertEquals(server.member(5).get("PhotoImageId").getAsInt(), MembersManager.getCurrentMember().photo.id);
        assertNull(dialogWith("could not"));
    }

    @Test
    public void aGuestSeesTheProfileWithoutEdit() {
        MainTabBarActivity tabs = moreTab("guest@company.example", "guest123", 6);
        View view = profile(tabs);
        assertEquals("Guest", text(view, R.id.firstNameEditText));
        Menu menu = shadowOf(tabs).getOptionsMenu();
        // A guest either gets no options menu at all or one without the edit item.
        assertTrue(menu == null || menu.findItem(R.id.actionEdit) == null);
        assertEquals(View.GONE, view.findViewById(R.id.changePhotoButton).getVisibility());
    }

    @Test
    public void aFailedLoadIsShownAndTheProfileOpensAgain() throws Exception {
        // As at the app's start, no industries are known yet.
        Field cache = IndustriesManager.class.getDeclaredField("industries");
        // The field is set with a null receiver, which means it is static; emptying it here holds
        // for the rest of this test.
        cache.setAccessible(true);
        cache.set(null, new ArrayList<>());
        MainTabBarActivity tabs = moreTab("priya.nair@company.example", "Priya2024!", 8);
        // The server is stopped before the screen opens, so the load fails and an error dialog
        // appears.
        server.stop();
        open(tabs, "My Profile");
        assertNotNull(awaitDialog("refused"));
        tabs.onBackPressed();
        tabs.getSupportFragmentManager().executePendingTransactions();

        // After backing out, the screen must still open a second time.
        assertNotNull(open(tabs, "My Profile"));
        settle();
    }
}
