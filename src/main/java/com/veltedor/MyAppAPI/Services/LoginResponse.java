package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

/**
 * The answer of the token endpoint: the member with its access and refresh tokens, and the
 * organization the tokens were issued for (0 = none chosen yet). A response built for an error has
 * a null member.
 */
public class LoginResponse implements JsonSerializableObject<LoginResponse> {
    public Member member;
    public int organizationId;

    public LoginResponse() {}

    @Override
    public LoginResponse deserialize(JsonObject jsonObject) {
        if (jsonObject == null) return this;
        JsonParseHelper jph = new JsonParseHelper(jsonObject);
        JsonObject memberJson = jph.getAsJsonObject("Member");
        // Without a "Member" object the member stays null, as on an error.
        member = memberJson == null ? null : new Member(memberJson, jph.getAsString("access_token"), jph.getAsString("refresh_token"));
        organizationId = jph.getAsInt("OrganizationId");
        return this;
    }
}
