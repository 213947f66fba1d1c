package com.veltedor.MyAppAPI.Managers;

import android.Manifest;
import android.content.Context;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Services.EventsService;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.PermissionsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The events manager manages events.
 */
public class EventsManager implements PermissionsHelper.PermissionRequestor {

    /**
     * The list of events to return
     */
    private static List<Event> list;

    /**
     * Get the events feed, from cache and from the web.
     *
     * @param startDate The start date of the events feed
     * @param endDate The end date of the events feed
     * @param fromCache The callback of the list of events from the cache.
     * @param fromWeb The callback of the list of events from the web.
     */
    public static void getFeed(Date startDate, Date endDate, ApiServiceCollectionCallback<Event> fromCache, final ApiServiceCollectionCallback<Event> fromWeb) {
        // If there is data in the local cache, return it.
        if (fromCache != null){
            // The cache is static and unset until the first web result, so fromCache can receive
            // null here. The error info is always null.
            fromCache.result(list, null);
        }

        // A null fromWeb makes this a cache-only read with no request.
        if (fromWeb == null){
            return;
        }

        // Retrieve the list from the service.
        EventsService.getEventsFeed(startDate, endDate, new ApiServiceCollectionCallback<Event>() {

            @Override
            public void result(List<Event> object, ApiServiceErrorInfo errorInfo) {

                // On error, clear the cached list; otherwise cache the returned list.
                if (errorInfo != null){
                    // After an error the cache holds an empty list, so later cache reads get an
                    // empty list rather than null or old data.
                    list = new ArrayList<>();
                    fromWeb.result(null, errorInfo);
                }
                else {
                    // The cache keeps the service's list instance itself.
                    list = object;
                    fromWeb.result(list, null);
                }
            }
        });
    }

    /**
     * Add an event to the user's events, including writing to the phone calendar, if allowed.
     *
     * @param context Context, from an activity implementing PermissionsHelper.PermissionRequestHandler
     * @param event The event
     * @param writeToProfile Whether to add it to the user's events
     * @param callback The callback containing the event
     */
    public static void addToUserEvents(Context context, Event event, boolean writeToProfile, ApiServiceCallback<Event> callback){
            // Verify we have the specific permission if necessary.
            if (writeToProfile && context instanceof PermissionsHelper.PermissionRequestHandler) {

                // The flag true marks this as an add, so permissionGranted resumes the add path.
                EventsManagerPermissionData permissionData = new EventsManagerPermissionData(true, event, callback);

                // Ask for permission.
                PermissionsHelper.PermissionRequestHandler requestHandler = (PermissionsHelper.PermissionRequestHandler) context;
                // A fresh EventsManager receives permissionGranted. The whole add, server side
                // included, waits until that resumes it.
                requestHandler.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                        PermissionsHelper.REQUEST_CALENDAR_PERMISSION_CODE, new EventsManager(), permissionData);
                // Returning here keeps the add from running twice.
                return;
            }

            // Update the person's events and write to their phone calendar, if necessary.
            addToUserEventsWithPermissions(event, writeToProfile, callback);
    }

    /**
     * Add to user's events with permissions verified.
     *
     * @param event The event to add.
     * @param writeToCalendar Whether to write to calendar.
     * @param callback The callback containing the event
     */
    private static void addToUserEventsWithPermissions(final Event event, final boolean writeToCalendar, final ApiServiceCallback<Event> callback){
        // The order is server, then member data, then phone calendar, so nothing local changes
        // unless the server accepted the add.
        EventsService.addToUserEvents(event.id, new ApiServiceCallback<GenericJsonSerializableObject>() {

            @Override
            public void result(GenericJsonSerializableObject object, ApiServiceErrorInfo errorInfo) {

                // If there was an error, return it.
                if (errorInfo != null){
                    // On a server error, neither the member data nor the phone calendar is
                    // touched.
                    callback.result(null, errorInfo);
                    return;
                }

                // Get the current member.
                MembersManager.getMember(new ApiServiceCallback<Member>() {
                    @Override
                    public void result(Member object, ApiServiceErrorInfo errorInfo) {

                        // Update the events collection in the current member data and write the event to the phone calendar.
                        object.addUserEvent(event);
                        if (writeToCalendar) {
                            // CalendarManager checks WRITE_CALENDAR itself and silently skips the
                            // write if it is not granted.
                            CalendarManager.addEvent(event);
                        }

                        // The cache path always supplies null error info, so success is reported
                        // once the server call succeeded.
                        callback.result(event, null);
                    }
                }, null);
            }
        });
    }

    /**
     * Remove an event from the user's events, including removing from the phone calendar, if allowed.
     *
     * @param context Context, from an activity implementing PermissionsHelper.PermissionRequestHandler
     * @param event The event
     * @param writeToProfile Whether to remove it from the user's events
     * @param callback The callback containing the event
     */
    public static void removeFromUserEvents(Context context, Event event, boolean writeToProfile, ApiServiceCallback<Event> callback){
        // Verify we have the specific permission if necessary.
        if (writeToProfile && context instanceof PermissionsHelper.PermissionRequestHandler) {

            // The flag false marks this as a removal for permissionGranted.
            EventsManagerPermissionData permissionData = new EventsManagerPermissionData(false, event, callback);

            // Ask for permission.
            PermissionsHelper.PermissionRequestHandler requestHandler = (PermissionsHelper.PermissionRequestHandler) context;
            requestHandler.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    PermissionsHelper.REQUEST_CALENDAR_PERMISSION_CODE, new EventsManager(), permissionData);
            // Returning here keeps the removal from running twice.
            return;
        }

        // Update the person's events and remove it from their phone calendar, if necessary.
        removeFromUserEventsWithPermissions(event, writeToProfile, callback);

    }

    /**
     * Remove from user's events, with permissions verified.
     *
     * @param event The event to remove.
     * @param writeToCalendar Whether to write to calendar.
     * @param callback The callback containing the event
     */
    private static void removeFromUserEventsWithPermissions(final Event event, final boolean writeToCalendar, final ApiServiceCallback<Event> callback) {
        // Local member data and the calendar are changed only after the server confirms the
        // removal.
        EventsService.removeFromUserEvents(event.id, new ApiServiceCallback<GenericJsonSerializableObject>() {

            @Override
            public void result(GenericJsonSerializableObject object, ApiServiceErrorInfo errorInfo) {

                // If there was an error, return it.
                if (errorInfo != null) {
                    callback.result(null, errorInfo);
                    return;
                }

                // Get the current member.
                MembersManager.getMember(new ApiServiceCallback<Member>() {
                    @Override
                    public void result(Member object, ApiServiceErrorInfo errorInfo) {

                        // Update the events collection in the current member data and remove the event from the phone calendar.
                        object.removeUserEvent(event);
                        if (writeToCalendar) {
                            CalendarManager.removeEvent(event);
                        }

                        callback.result(event, null);
                    }
                }, null);
            }
        });
    }

    /**
     * The result to call once Calendar permission is granted.
     *
     * @param requestCode The request code passed in requestPermissions, usually a field from this class.
     * @param grantedData Custom object detailing the action to take.
     */
    @Override
    public void permissionGranted(int requestCode, Object grantedData){
        // Both the request code and the data type are checked, so grants for other requests are
        // ignored.
        if (requestCode == PermissionsHelper.REQUEST_CALENDAR_PERMISSION_CODE && grantedData instanceof EventsManagerPermissionData){

            EventsManagerPermissionData eventsPermissionData = (EventsManagerPermissionData) grantedData;

            if (eventsPermissionData.addingToEvents){
                // The calendar flag is true because permission was only requested when a calendar
                // change was asked for.
                addToUserEventsWithPermissions(eventsPermissionData.event, true, eventsPermissionData.callback);
            }
            else{
                removeFromUserEventsWithPermissions(eventsPermissionData.event, true, eventsPermissionData.callback);
            }
        }
    }
}
