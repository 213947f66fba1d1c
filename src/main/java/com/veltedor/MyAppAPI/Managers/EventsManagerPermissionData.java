package com.veltedor.MyAppAPI.Managers;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Models.Event;

/**
 * What EventsManager was doing when it asked for calendar permission: adding the event to the
 * member's events (true) or removing it (false), and whom to tell when done.
 */
class EventsManagerPermissionData {
    final boolean addingToEvents;
    final Event event;
    final ApiServiceCallback<Event> callback;

    EventsManagerPermissionData(boolean addingToEvents, Event event, ApiServiceCallback<Event> callback) {
        this.addingToEvents = addingToEvents;
        this.event = event;
        this.callback = callback;
    }
}
