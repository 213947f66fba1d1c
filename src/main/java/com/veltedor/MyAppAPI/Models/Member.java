/*
 * Represents a member parsed from one of two JSON shapes, plus the access and refresh tokens
 * passed in alongside. The tracked event ids and the category list both live in memberInfo. The
 * event methods, the settings list and shouldViewAlbum read it, so they depend on it being set.
 * shouldViewAlbum fetches an album through AlbumManager and reports its answer through a callback.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Managers.AlbumManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.ArrayList;
import java.util.List;

public class Member implements JsonSerializableObject<Member>, JsonSerializableCollection<Member> {
	public int id = 0;
    public String userId;
    public String accessToken;
    public String refreshToken;

    public String firstName;
    public String lastName;
    public String emailAddress;
    public String phoneNumber;
    public MemberInfo memberInfo;
    public ImageAsset photo;
    public ProfessionalInfo professionalInfo;

    public Member() {}

    /**
     * Tokens come from the caller, not the JSON, since deserialize never sets them.
     */
    public Member(JsonObject jsonObj, String accessToken, String refreshToken) {
        deserialize(jsonObj);
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String fullName() {
        return this.firstName + " " + this.lastName;
    }

    /**
     * Turns the member's notification and visibility settings into EventCategory rows with id 0,
     * carrying each setting in isMemberCategory. The directory row comes first and is added only
     * when the product's DisplayMemberList bit is set, so the list has four or five entries.
     * memberInfo must be non-null.
     */
    public List<EventCategory> getSettingsInfoAsPseudoEventCategories() {
        List<EventCategory> categories = new ArrayList<EventCategory>();

        if (OrganizationManager.product != null &&
                (OrganizationManager.product.featureFlags & Product.DisplayMemberList) != 0) {
            categories.add(new EventCategory(0, "Display in Directory", "", this.memberInfo.shouldDisplayInDirectory));
        }

        categories.add(new EventCategory(0, "Receive Push Notifications", "", this.memberInfo.shouldReceivePushNotifications));
        categories.add(new EventCategory(0, "Receive Email Notifications", "", this.memberInfo.shouldReceiveEmailNotifications));
        categories.add(new EventCategory(0, "Receive Text Messages", "", this.memberInfo.shouldReceiveSmsNotifications));
        categories.add(new EventCategory(0, "View Social Media in Newsfeed", "", this.memberInfo.shouldViewSocialMedia));

        return categories;
    }

	public Member deserialize(JsonObject jsonObj) {
		if(jsonObj == null) return this;
		JsonParseHelper jph = new JsonParseHelper(jsonObj);

        // A non-empty sid selects the shorter shape: only userId, email and the two name parts are
        // read. The method then returns early, leaving id at 0 and photo, memberInfo and
        // professionalInfo unchanged.
        if (jph.getAsString("sid").isEmpty() == false) {
            this.userId = jph.getAsString("sid");
            this.emailAddress = jph.getAsString("email");
            this.firstName = jph.getAsString("given_name");
            this.lastName = jph.getAsString("family_name");
            return this;
        }

        this.id =               jph.getAsInt("Id");
        this.userId =           jph.getAsString("UserId");
        this.firstName =        jph.getAsString("FirstName");
        this.lastName =         jph.getAsString("LastName");
        this.emailAddress =     jph.getAsString("Email");
        this.phoneNumber =      jph.getAsString("PhoneNumber");
        this.photo =			ImageAsset.getImageAsset(jph.getAsJsonObject("Photo"));
        this.memberInfo =       MemberInfo.getMemberInfo(jph.getAsJsonObject("MemberInfo"));
        this.professionalInfo = ProfessionalInfo.getProfessionalInfo(jph.getAsJsonObject("ProfessionalInfo"));

		return this;
    }

    public void addUserEvent(Event event) {
        // Adds the id only if it is absent, so repeated calls do not add duplicates.
        if(this.memberInfo != null && this.memberInfo.memberEventIds.contains(event.id) == false) {
            this.memberInfo.memberEventIds.add(event.id);
        }
    }

    public void removeUserEvent(Event event) {
        if(this.memberInfo != null && this.memberInfo.memberEventIds.contains(event.id) == true) {
            // Looks up the position first and removes by that index, which drops the first entry
            // equal to the id.
            int eventIndex = this.memberInfo.memberEventIds.indexOf(event.id);
            this.memberInfo.memberEventIds.remove(eventIndex);
        }
    }

	public List<Member> deserializeCollection(JsonArray jsonArray) {
		return JsonParseHelper.deserializeArray(jsonArray, Member.class);
	}

    public boolean isUserEvent(Event event) {
        if(this.memberInfo == null) return false;
        return this.memberInfo.memberEventIds.contains(event.id);
    }

    /**
     * A null album, whatever the error, reports false, and an album with no category ids is open
     * to all. Otherwise the answer is true only if an album category id equals the id of one of
     * memberInfo.categories. The error argument is never forwarded: the callback always receives
     * null.
     */
    public void shouldViewAlbum(final int albumId, final ApiServiceCallback<Boolean> callback) {
        AlbumManager.getAlbumDetails(albumId, new ApiServiceCallback<Album>() {
            public void result(Album album, ApiServiceErrorInfo errorInfo) {
                if (album == null) {
                    callback.result(false, null);
                    return;
                }

                // Album with no category restrictions
                if (album.categoryIds.size() == 0) {
                    callback.result(true, null);
                    return;
                }

                callback.result(CollectionUtilities.any(album.categoryIds, new CollectionUtilities.Predicate<Integer>() {
                    public boolean evaluate(final Integer albumCategoryId) {
                        return CollectionUtilities.any(memberInfo.categories, new CollectionUtilities.Predicate<EventCategory>() {
                            public boolean evaluate(EventCategory category) {
                                return category.id == albumCategoryId;
                            }
                        });
                    }
                }), null);
            }
        });
    }
}
