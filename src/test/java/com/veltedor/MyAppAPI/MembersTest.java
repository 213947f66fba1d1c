package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.IndustriesManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.ProfessionalInfo;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MembersTest extends ServerTestBase {

    private void awaitNoError(Answer<?> answer) {
        assertNull(answer.await().error);
    }

    @Test
    public void memberIsLoadedAndItsBasicInfoStored() {
        login("jamie.lee@company.example", "Lee-Secret9", 0);
        Member member = loadMember().result;
        assertSame(member, MembersManager.getCurrentMember());
        assertEquals(1, member.memberInfo.organizationId);
        assertEquals(2, member.memberInfo.categories.size());

        member.phoneNumber = "555-0177";
        Answer<GenericJsonSerializableObject> answer = new Answer<>();
        MembersManager.updateBasicMember(member, into(answer));
        awaitNoError(answer);
        assertEquals("555-0177", server.member(2).get("PhoneNumber").getAsString());
    }

    /** The flags in the settings screen's order; only member categories' ids. */
    @Test
    public void settingsAreStored() {
        login("jamie.lee@company.example", "Lee-Secret9", 0);
        List<EventCategory> categories = Arrays.asList(new EventCategory(2, "Workshops", "", true), new EventCategory(3, "Community", "", false));
        Answer<GenericJsonSerializableObject> answer = new Answer<>();
        MembersManager.updateSettings(true, false, true, false, true, categories, into(answer));
        awaitNoError(answer);

        JsonObject membership = server.member(2).getAsJsonArray("Memberships").get(0).getAsJsonObject();
        List<Boolean> flags = new ArrayList<>();
        for (String key : new String[]{"ShouldDisplayInDirectory", "ShouldReceivePushNotifications", "ShouldReceiveEmailNotifications",
                "ShouldReceiveSmsNotifications", "ShouldViewSocialMedia"}) flags.add(membership.get(key).getAsBoolean());
        assertEquals(Arrays.asList(true, false, true, false, true), flags);
        assertEquals("[2]", membership.get("CategoryIds").toString());
    }

    @Test
    public void professionalInfoIsStored() {
        login("priya.nair@company.example", "Priya2024!", 0);
        ProfessionalInfo info = new ProfessionalInfo();
        info.companyName = "Nair & Cole";
        info.jobTitle = "Managing Partner";
        info.industryIds = Arrays.asList(7, 8);
        Answer<GenericJsonSerializableObject> answer = new Answer<>();
        MembersManager.updateProfessionalInfo(info, into(answer));
        awaitNoError(answer);

        JsonObject stored = server.member(5).getAsJsonObject("ProfessionalInfo");
        assertEquals("Nair & Cole", stored.get("CompanyName").getAsString());
        assertEquals("Managing Partner", stored.get("JobTitle").getAsString());
        assertEquals("[7,8]", stored.get("IndustryIds").toString());
    }

    @Test
    public void profilePhotoIsUploadedAndSet() {
        login("jamie.lee@company.example", "Lee-Secret9", 0);
        loadMember();
        final Answer<ImageAsset> answer = new Answer<>();
        MembersManager.updateProfilePhoto(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), new ApiServiceCallback<ImageAsset>() {
            public void result(ImageAsset asset, ApiServiceErrorInfo error) { answer.set(asset, error); }
        });
        awaitNoError(answer);

        JsonObject image = server.image(answer.result.id);
        assertEquals(answer.result.id, server.member(2).get("PhotoImageId").getAsInt());
        assertEquals(64, image.get("Width").getAsInt());
        assertNotNull(server.blob(image.get("Blob").getAsString()));
        assertSame(answer.result, MembersManager.getCurrentMember().photo);
    }

    @Test
    public void industriesAreListedAndFoundById() {
        login("priya.nair@company.example", "Priya2024!", 0);
        final Answer<List<Industry>> answer = new Answer<>();
        IndustriesManager.getIndustries(new ApiServiceCollectionCallback<Industry>() {
            public void result(List<Industry> list, ApiServiceErrorInfo error) { answer.set(list, error); }
        });
        answer.await();

        assertEquals(8, answer.result.size());
        List<Industry> found = IndustriesManager.getIndustriesForIds(Arrays.asList(3, 5));
        assertEquals(2, found.size());
        assertEquals("Design", found.get(0).name);
        assertEquals("Hospitality", found.get(1).name);
    }
}
