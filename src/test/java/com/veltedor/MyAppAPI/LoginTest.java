package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.CheckVersionModel;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Services.LoginService;
import com.veltedor.ServerTestBase;

import java.util.Collections;

import org.junit.Test;

public class LoginTest extends ServerTestBase {

    @Test
    public void emailLoginStoresTheSession() {
        final Answer<Member> answer = new Answer<>();
        LoginManager.login("jamie.lee@company.example", "Lee-Secret9", 0, new ApiServiceCallback<Member>() {
            public void result(Member member, ApiServiceErrorInfo error) { answer.set(member, error); }
        });
        answer.await();

        assertNull(answer.error);
        assertEquals("Jamie", answer.result.firstName);
        assertEquals(2, LocalCacheManager.getMemberId());
        assertEquals(1, LocalCacheManager.getOrganizationId());
        assertEquals(answer.result.accessToken, LocalCacheManager.getAccessToken());
    }

    @Test
    public void wrongPasswordGivesNoMemberAndTheServersMessage() {
        final Answer<Member> answer = new Answer<>();
        LoginManager.login("jamie.lee@company.example", "wrong", 0, new ApiServiceCallback<Member>() {
            public void result(Member member, ApiServiceErrorInfo error) { answer.set(member, error); }
        });
        answer.await();

        assertNull(answer.result);
        assertEquals("The user name or password is incorrect.", answer.error.errorMessage);
        assertEquals("", LocalCacheManager.getAccessToken());
    }

    /** A member of two organizations logs in without one, then picks one (the refresh login). */
    @Test
    public void refreshLoginSwitchesToTheChosenOrganization() {
        Member first = login("alex.morgan@company.example", "Harbor#2024", 0);
        assertEquals(0, LocalCacheManager.getOrganizationId());

        final Answer<Member> answer = new Answer<>();
        LoginManager.loginWithRefreshToken(2, new ApiServiceCallback<Member>() {
            public void result(Member member, ApiServiceErrorInfo error) { answer.set(member, error); }
        });
        answer.await();

        assertNull(answer.error);
        assertEquals("Northside Rowing Club", answer.result.memberInfo.organizationName);
        assertEquals(2, LocalCacheManager.getOrganizationId());
        assertNotEquals(first.accessToken, LocalCacheManager.getAccessToken());
    }

    @Test
    public void facebookLoginFindsTheLinkedMember() {
        final Answer<Member> answer = new Answer<>();
        LoginManager.loginWithFacebook("fb-token-sam", 0, new ApiServiceCallback<Member>() {
            public void result(Member member, ApiServiceErrorInfo error) { answer.set(member, error); }
        });
        answer.await();

        assertNull(answer.error);
        assertEquals(4, LocalCacheManager.getMemberId());
        assertEquals(2, LocalCacheManager.getOrganizationId());
        assertEquals(answer.result.accessToken, LocalCacheManager.getAccessToken());
    }

    @Test
    public void registeredMemberCanLogInWithoutAnOrganization() {
        Answer<GenericJsonSerializableObject> answer = new Answer<>();
        LoginManager.registerUser("new.member@company.example", "Secret-77", into(answer));
        assertNull(answer.await().error);

        Member member = login("new.member@company.example", "Secret-77", 0);
        assertNull(member.memberInfo);
        assertEquals(0, LocalCacheManager.getOrganizationId());
    }

    @Test
    public void registerAndJoinPutsTheMemberInTheDefaultOrganization() {
        Answer<GenericJsonSerializableObject> answer = new Answer<>();
        LoginManager.registerAndAddUser("robin.hale@company.example", "Hale-2024", "Robin", "Hale", "555-0199", "HC1 2AB", into(answer));
        assertNull(answer.await().error);

        Member member = login("robin.hale@company.example", "Hale-2024", 0);
        assertEquals("Robin", member.firstName);
        assertEquals("555-0199", member.phoneNumber);
        assertEquals(1, LocalCacheManager.getOrganizationId());
    }

    @Test
    public void forgotPasswordIsRecorded() {
        Answer<GenericJsonSerializableObject> answer = new Answer<>();
        LoginManager.forgotPassword("priya.nair@company.example", into(answer));

        assertNull(answer.await().error);
        assertEquals(Collections.singletonList("priya.nair@company.example"), server.passwordResetRequests());
    }

    @Test
    public void versionCheckReportsARequiredUpdate() {
        JsonObject limits = server.data().getAsJsonObject("Limits");
        limits.addProperty("MinRequiredVersion", "2.3.0");
        final Answer<CheckVersionModel> answer = new Answer<>();
        LoginService.checkVersion(new ApiServiceCallback<CheckVersionModel>() {
            public void result(CheckVersionModel result, ApiServiceErrorInfo error) { answer.set(result, error); }
        });
        answer.await();

        assertTrue(answer.result.isUpdateRequired);
        assertFalse(answer.result.isUpdateRecommended);
        assertEquals(limits.get("RequiredMessage").getAsString(), answer.result.message);
    }
}
