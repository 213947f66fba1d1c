package com.veltedor.MyAppAPI.Managers;

import android.graphics.Bitmap;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallbackWithProgress;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.ProfessionalInfo;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Services.ImageAssetService;
import com.veltedor.MyAppAPI.Services.MembersService;
import com.veltedor.MyAppAPI.Services.UploadResponse;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;

import java.util.List;

/**
 * The members manager manages members. It caches data in memory, since the currently logged in user won't change.
 */
public class MembersManager {

    /**
     * The current member
     */
    private static Member member;

    /**
     * Get the member details
     *
     * @param fromCache The callback of the member from the cache.
     * @param fromWeb The callback of the member from the web.
     */
    public static void getMember(ApiServiceCallback<Member> fromCache, final ApiServiceCallback<Member> fromWeb) {
        // If there is data in the local cache, return it.
        if (fromCache != null){
            // The in-memory member is null until the first web result, and the error info here is
            // always null.
            fromCache.result(member, null);
        }

        // A null fromWeb makes this a cache-only read with no request.
        if (fromWeb == null){
            return;
        }

        // Retrieve the member from the service.
        MembersService.getMember(new ApiServiceCallback<Member>() {

            @Override
            public void result(Member object, ApiServiceErrorInfo errorInfo) {
                // The cache is overwritten on every web result, whether or not errorInfo is set.
                member = object;
                fromWeb.result(member, errorInfo);
            }
        });
    }

    /**
     * Get the current member
     *
     * @return The current member
     */
    public static Member getCurrentMember(){
        // This is synchronous and never makes a request.
        return member;
    }

    /**
     * Update the basic member information for a member.
     *
     * @param member The member with basic info to update
     * @param callback The callback with a 204 if successful
     */
    public static void updateBasicMember(Member member, ApiServiceCallback<GenericJsonSerializableObject> callback){
        // The cached member is not updated by this call.
        MembersService.updateBasicMember(member, callback);
    }

    /**
     * Update the current Member information for the inputted member categories.
     *
     * @param categories The list of categories to update
     */
    public static void updateMemberCategories(List<EventCategory> categories){
        if (member != null && member.memberInfo != null){
            // This changes only the in-memory member, with no service call. It is skipped silently
            // when no member or memberInfo is cached.
            member.memberInfo.categories = categories;
        }
    }

    /**
     * Update the professional information for a member.
     *
     * @param profInfo The professional information to update
     * @param callback The callback with a 204 if successful
     */
    public static void updateProfessionalInfo(ProfessionalInfo profInfo, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        MembersService.updateProfessionalInfo(profInfo, callback);
    }

    /**
     * Update the profile photo
     *
     * @param bmp The photo bitmap
     * @param callback The callback containing the uploaded image asset
     */
    public static void updateProfilePhoto(Bitmap bmp, final ApiServiceCallback<ImageAsset> callback) {
        // The cached member must be loaded first, since its id is used for the upload.
        ImageAssetService.uploadImage(bmp, String.valueOf(member.id), new ApiServiceCallbackWithProgress<UploadResponse>() {

            @Override
            public void result(UploadResponse object, ApiServiceErrorInfo errorInfo) {

                // On upload failure the callback gets null plus whatever error info came back.
                if (object == null || errorInfo != null){
                    callback.result(null, errorInfo);
                    return;
                }

                // Update the profile picture using the uploaded picture.
                MembersService.updateProfilePhoto(object.url, object.uploadBitmap.getWidth(), object.uploadBitmap.getHeight(), new ApiServiceCallback<ImageAsset>() {
                    @Override
                    public void result(ImageAsset object, ApiServiceErrorInfo errorInfo) {

                        if (object == null || errorInfo != null){
                            // Both values are passed on as received, so the callback may get an
                            // asset together with an error.
                            callback.result(object, errorInfo);
                            return;
                        }

                        // The photo was updated.
                        MembersManager.member.photo = object;
                        callback.result(object, null);
                    }
                });
            }

            // Upload progress is ignored.
            @Override
            public void progress(int percentComplete) {
                // do nothing
            }
        });
    }

    /**
     * Update the current user's notification preferences and interest categories.
     *
     * @param allowEmailNotifications Enable email notifications
     * @param allowPushNotifications Enable push notifications
     * @param allowSmsNotifications Enable Sms notifications
     * @param allowCalendarWrites Enable calendar writes
     * @param allowAdClicks Enable clicks counting as location
     * @param categories The list of categories interested in
     * @param callback A callback with success status
     */
    public static void updateSettings(boolean allowEmailNotifications, boolean allowPushNotifications, boolean allowSmsNotifications, boolean allowCalendarWrites,
                                      boolean allowAdClicks, List<EventCategory> categories, ApiServiceCallback<GenericJsonSerializableObject> callback){
        // Extract the array of ids from categories.
        List<Integer> categoryIds = CollectionUtilities.transform(categories, new CollectionUtilities.TransformPredicate<EventCategory, Integer>() {
            @Override
            public Integer transform(EventCategory cat) {
                // Categories not marked as member categories map to null instead of an id.
                return cat.isMemberCategory ? cat.id : null;
            }
        });

        MembersService.updateSettings(allowEmailNotifications, allowPushNotifications, allowSmsNotifications, allowCalendarWrites, allowAdClicks, categoryIds, callback);
    }
}
