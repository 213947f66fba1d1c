/*
 * Holds one member's profile and settings as read from a JSON object. deserialize copies each
 * keyed property into a public field through JsonParseHelper. It builds the associated-member and
 * category lists with those classes' own collection parsers, then flags every parsed category as
 * the member's. getMemberInfo is the in-package entry point that turns a possibly null object into
 * an instance or null, while deserializeCollection hands a whole array to
 * JsonParseHelper.deserializeArray with this class.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.Date;
import java.util.List;

public class MemberInfo implements JsonSerializableObject<MemberInfo>, JsonSerializableCollection<MemberInfo> {
    public int id;
    public int membershipType;
    public String membershipNumber;
    public Date startDate;
    public Date renewalDate;
    /**
     * These defaults hold only for an instance never deserialized; deserialize with a non-null
     * object assigns every one of these flags from the JSON.
     */
    public boolean shouldDisplayInDirectory = false;
    public boolean shouldReceivePushNotifications = false;
    public boolean shouldReceiveEmailNotifications = false;
    public boolean shouldReceiveSmsNotifications = false;
    public boolean canUploadMedia = true;
    public boolean shouldViewSocialMedia = false;
    public int organizationId;
    public String organizationName;
    public int languageId;
    public List<AssociatedMember> associatedMembers;
    public List<EventCategory> categories;
    public List<Integer> memberEventIds;

    public MemberInfo (){}

    private MemberInfo(JsonObject jsonObject) {
        deserialize(jsonObject);
    }

    /**
     * Returns null for a null object, whereas deserialize on a null object leaves the instance
     * untouched and returns it.
     */
    static MemberInfo getMemberInfo(JsonObject jsonObject) {
        if (jsonObject == null)
            return null;
        return new MemberInfo(jsonObject);
    }

    @Override
    public MemberInfo deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        membershipType = properties.getAsInt("MembershipType");
        membershipNumber = properties.getAsString("MembershipNumber");
        startDate = properties.getAsDate("StartDate");
        renewalDate = properties.getAsDate("RenewalDate");
        shouldDisplayInDirectory = properties.getAsBoolean("ShouldDisplayInDirectory");
        shouldReceivePushNotifications = properties.getAsBoolean("ShouldReceivePushNotifications");
        shouldReceiveEmailNotifications = properties.getAsBoolean("ShouldReceiveEmailNotifications");
        shouldReceiveSmsNotifications = properties.getAsBoolean("ShouldReceiveSmsNotifications");
        canUploadMedia = properties.getAsBoolean("CanUploadMedia");
        shouldViewSocialMedia = properties.getAsBoolean("ShouldViewSocialMedia");
        organizationId = properties.getAsInt("OrganizationId");
        organizationName = properties.getAsString("OrganizationName");
        languageId = properties.getAsInt("LanguageId");
        associatedMembers = new AssociatedMember().deserializeCollection (properties.getAsArray("AssociatedMembers"));
        categories = new EventCategory().deserializeCollection (properties.getAsArray("CategoryItems"));
        // Marks each category parsed here as a member category; Organization parses the same
        // CategoryItems key and leaves this flag unset.
        for (EventCategory ec : categories) {
            ec.isMemberCategory = true;
        }
        memberEventIds = properties.getAsArrayOfIntegers("MyEvents");
        return this;
    }

    @Override
    public List<MemberInfo> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, MemberInfo.class);
    }
}
