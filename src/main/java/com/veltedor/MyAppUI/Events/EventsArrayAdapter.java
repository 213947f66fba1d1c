package com.veltedor.MyAppUI.Events;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.RecurrenceDateInfo;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppUI.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Custom array adapter with utilities for the events list adapter, and the events calendar.
 */
class EventsArrayAdapter extends ArrayAdapter<EventsArrayAdapter.ListItem> {
    // MARK: - Nested Classes

    /**
     * The list model class for the {@link EventsArrayAdapter}.
     */
    class ListItem {

        /**
         * The date for this item.
         */
        public Date date;

        /**
         * The event for this item. Null if this list item is a header.
         */
        public Event event;

        /**
         * The type of this list item.
         */
        public int type;

        /**
         * These two values are also the view types returned by getItemViewType, so they must stay
         * within 0 to getViewTypeCount() - 1.
         */
        static final int ITEM_TYPE_HEADER = 0;
        static final int ITEM_TYPE_ITEM = 1;

        /**
         * The title for this header.
         */
        public String title;

        /**
         * Creates a new header entry.
         *
         * @param title The title for the header.
         * @param date  The date for this item.
         */
        ListItem(String title, Date date) {
            type = ITEM_TYPE_HEADER;
            this.title = title;
            this.date = date;
        }

        /**
         * Creates a new event entry.
         *
         * @param event The event for this item.
         * @param date  The date for this item.
         */
        ListItem(Event event, Date date) {
            type = ITEM_TYPE_ITEM;
            this.event = event;
            this.date = date;
        }
    }

    /**
     * The different modes in which the {@link EventsFragment} can operate.
     */
    enum ViewMode {
        /**
         * The calendar view mode (shows a calendar control).
         */
        Calendar,
        /**
         * The my events view mode (shows events for the current user).
         */
        MyEvents,
        /**
         * The search mode (does not show calendar control).
         */
        Search
    }

    // MARK: - Class Properties

    private static SimpleDateFormat headerFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    // MARK: - Instance Properties

    private List<Event> allEvents;
    private List<Event> eventsFilteredForCategories;
    private List<Event> myEvents;
    private List<EventCategory> categories = new ArrayList<>();
    private ViewMode viewMode = ViewMode.Calendar;
    private Date currentDate = new Date();
    private String currentSearchString = null;
    private Map<Date, List<Event>> groupedCalendarEvents = new HashMap<>();
    private Map<Date, List<Event>> groupedMyEvents = new HashMap<>();
    private List<List<Event>> searchResults = new ArrayList<>();
    private LayoutInflater inflater;
    private EventsFragment eventsFragment;
    private boolean firedFirstDisplay = false;

    // MARK: - Constructor

    /**
     * Default constructor for the events array adapter.
     *
     * @param context        The context for this adapter.
     * @param resource       The resource ID for a layout file containing a text view to use when instantiating views.
     * @param eventsFragment The events fragment that this adapter is used in.
     */
    EventsArrayAdapter(Context context, int resource, EventsFragment eventsFragment) {
        super(context, resource);
        this.eventsFragment = eventsFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // MARK: - Instance Methods

    /**
     * Updates the category filter for events in this adapter.
     *
     * @param categories The redefined list of categories.
     */
    void updateCategories(List<EventCategory> categories) {
        // A null list becomes an empty list. This must be called before updateData, because the
        // category filter is applied only when updateData runs.
        this.categories = categories == null ? new ArrayList<EventCategory>() : categories;
    }

    /**
     * Redefines the event list for this adapter, as well as redefines the date for this adapter.
     *
     * @param events The redefined list of events.
     * @param date   The redefined date.
     */
    void updateData(List<Event> events, Date date) {
        this.allEvents = events == null ? new ArrayList<Event>() : events;
        this.currentDate = date;

        // Computed once, outside the predicate, and captured by it.
        final boolean zeroLengthCategoryList = this.categories.size() == 0;

        // Filter events just by the filtered categories that are available.
        this.eventsFilteredForCategories = CollectionUtilities.where(this.allEvents, new CollectionUtilities.Predicate<Event>() {
            @Override
            public boolean evaluate(Event event) {
                if (event.categoryIds.size() == 0) {
                    // Always display events with no categories.
                    return true;
                }

                if (zeroLengthCategoryList) {
                    // Never display events that have categories if we have no available categories to filter with.
                    return false;
                }

                for (Integer id : event.categoryIds) {
                    for (EventCategory eventCategory : categories) {
                        // A matching id only counts if that category is a member category. An
                        // event whose categories all match non-member categories is hidden.
                        if (eventCategory.id == id && eventCategory.isMemberCategory) {
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Group events by day.
        this.groupedCalendarEvents = this.getGroupedEvents(this.eventsFilteredForCategories, false, true);

        // Only show /my/ events which are still in the future.
        this.myEvents = CollectionUtilities.where(this.allEvents, new CollectionUtilities.Predicate<Event>() {
            @Override
            public boolean evaluate(Event event) {
                if (!MembersManager.getCurrentMember().isUserEvent(event)) {
                    // Only display events if the user is participating.
                    return false;
                }

                // Get the same time on yesterday for comparison so that events that happen today still show up.
                Calendar calendar = Calendar.getInstance();
                // This is the current clock time minus one day, not midnight. An event that
                // started 20 hours ago still passes.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                Date yesterday = calendar.getTime();

                if (event.startDate.after(yesterday)) {
                    // Display the event if it spans a date after today.
                    return true;
                }

                // Display the event if it's recurring and the last recurrence is after today.
                return event.recurrenceInfo != null && event.recurrenceInfo.endDate.after(yesterday);
            }
        });
        // The my-events map uses the same day keys as the calendar map, so lookups must use
        // start-of-day dates.
        this.groupedMyEvents = this.getGroupedEvents(this.myEvents, false, true);

        // Refresh the list items on the screen.
        this.updateVisibleList();
    }

    /**
     * Gets a grouped events list from the provided master list.
     *
     * @param eventsList  The master events list to be filtered.
     * @param startDateOnly Display each event once on its starting date, regardless of multi-day events.
     * @param includeMultidayEvents Display multi-day events.
     * @return A mapping from date and the events on that date.
     */
    private Map<Date, List<Event>> getGroupedEvents(List<Event> eventsList, final boolean startDateOnly, final boolean includeMultidayEvents) {
        // Group events by day.
        Map<Date, List<Event>> groupedEvents = CollectionUtilities.groupByList(eventsList, new CollectionUtilities.GroupByKeyListPredicate<Date, Event>() {
            @Override
            public List<Date> getKeyList(Event event) {
                List<Date> dates = new ArrayList<>();

                if (startDateOnly) {
                    dates.add(ApiUtilities.startOfDay(event.startDate));
                } else if (event.recurrenceInfo == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(ApiUtilities.startOfDay(event.startDate));

                    // A day gets a key only if the event ends after that day's midnight. For
                    // example, 10:00 Monday to 02:00 Wednesday gives Monday, Tuesday and
                    // Wednesday. Ending exactly at 00:00 Wednesday gives Monday and Tuesday only.
                    // An event whose end is not after its own start-of-day gets no key and appears
                    // in no group.
                    while (event.endDate.after(cal.getTime())) {
                        dates.add(cal.getTime());
                        cal.add(Calendar.DAY_OF_MONTH, 1);

                        if (!includeMultidayEvents) {
                            // Only add the first day if multidays are not to be included.
                            break;
                        }
                    }
                } else {
                    // Each occurrence contributes its own days. The series-level startDate and
                    // endDate are ignored here.
                    for (RecurrenceDateInfo dateInfo : event.recurrenceInfo.dateInfo) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(ApiUtilities.startOfDay(dateInfo.startDate));

                        while (dateInfo.endDate.after(cal.getTime())) {
                            dates.add(cal.getTime());
                            cal.add(Calendar.DAY_OF_MONTH, 1);

                            if (!includeMultidayEvents) {
                                // Only add the first day if multidays are not to be included.
                                break;
                            }
                        }
                    }
                }

                return dates;
            }
        });

        for (List<Event> events : groupedEvents.values()) {
            final Calendar cal1 = Calendar.getInstance();
            final Calendar cal2 = Calendar.getInstance();

            // Sorting uses only the hour and minute of startDate and ignores the day. On a later
            // day of a multi-day or recurring event, the event is ordered by its original start
            // time of day.
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event lhs, Event rhs) {
                    cal1.setTime(lhs.startDate);
                    cal2.setTime(rhs.startDate);

                    int diff = cal1.get(Calendar.HOUR_OF_DAY) - cal2.get(Calendar.HOUR_OF_DAY);
                    if (diff == 0) {
                        return cal1.get(Calendar.MINUTE) - cal2.get(Calendar.MINUTE);
                    }

                    return diff;
                }
            });
        }

        return groupedEvents;
    }

    /**
     * Changes the date for this adapter.
     *
     * @param date The new date.
     */
    void changeDate(Date date) {
        this.currentDate = date;
        this.updateVisibleList();
    }

    /**
     * Refreshes the visible list items displayed in the list view.
     */
    private void updateVisibleList() {
        this.clear();

        // Decide which list items are to be displayed.
        List<ListItem> listItems = new ArrayList<>();

        if (this.viewMode == ViewMode.MyEvents) {
            // Display events for two days before the current date until about 9 months in the future.

            // Create a new calendar with the date two days before the current date.
            Calendar cal1 = Calendar.getInstance();
            // The calendar steps back two days before being truncated to midnight, so the result
            // is a local midnight.
            cal1.add(Calendar.DAY_OF_MONTH, -2);
            cal1.setTime(ApiUtilities.startOfDay(cal1.getTime()));

            // Create a new calendar with the date 9 months after the current date to calculate the number of days.
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(cal1.getTime());
            cal2.add(Calendar.MONTH, 9);

            // Calculate the number of days between now and 9 months in the future.
            long numDays = TimeUnit.MILLISECONDS.toDays(cal2.getTimeInMillis() - cal1.getTimeInMillis());

            for (long i = 0; i <= numDays; i++) {
                // The day advances before each lookup, so the first key read is one day after
                // cal1's midnight. The loop reads numDays + 1 consecutive day keys.
                cal1.add(Calendar.DAY_OF_MONTH, 1);
                Date date = cal1.getTime();

                this.addEventsForDateToList(listItems, this.groupedMyEvents.get(date), date);
            }
        } else if (this.viewMode == ViewMode.Calendar) {
            // The map key is truncated to midnight, but the header and item date use the
            // unmodified currentDate.
            this.addEventsForDateToList(listItems, this.groupedCalendarEvents.get(ApiUtilities.startOfDay(this.currentDate)), this.currentDate);
        } else {
            for (List<Event> events : this.searchResults) {
                // Each search group is assumed non-empty. Its header and item dates come from the
                // first event's start date.
                listItems.add(new ListItem(headerFormat.format(events.get(0).startDate), events.get(0).startDate));

                for (Event event : events) {
                    listItems.add(new ListItem(event, events.get(0).startDate));
                }
            }
        }

        // This adds items only; the list was cleared at the top of this method. One
        // notifyDataSetChanged refreshes the view once.
        this.addAll(listItems);
        this.notifyDataSetChanged();
    }

    /**
     * Adds all events for a specific date to the new list of list items.
     *
     * @param listItems The new list of list items.
     * @param events The list of events to add.
     * @param date The date to add the events for.
     */
    private void addEventsForDateToList(List<ListItem> listItems, List<Event> events, Date date) {
        // Days with no events get no header at all.
        if (events == null || events.size() <= 0) {
            return;
        }

        listItems.add(new ListItem(headerFormat.format(date), date));

        for (Event event : events) {
            listItems.add(new ListItem(event, date));
        }
    }

    /**
     * Gets the view mode that this adapter is currently using.
     *
     * @return The events view mode.
     */
    ViewMode getViewMode() {
        return this.viewMode;
    }

    /**
     * Sets the view mode this fragment is to use.
     *
     * @param viewMode The events fragment view mode.
     */
    void setViewMode(ViewMode viewMode) {
        if (this.viewMode == viewMode) {
            // Ignore redundant requests.
            return;
        }

        this.viewMode = viewMode;
        // Resetting to null means the search("") below never matches the redundancy check in
        // search and always rebuilds results.
        this.currentSearchString = null;

        if (this.viewMode == ViewMode.Search) {
            // Perform a search right away with an empty search.
            this.search("");
        } else {
            // Redo the list items with whatever the current view mode is and leave search.
            this.updateVisibleList();
        }
    }

    /**
     * Updates the results to show only those items matching the search filter.
     *
     * @param searchText The search filter text.
     */
    void search(String searchText) {
        // The comparison uses the lowercased text, so a change of letter case alone does not
        // trigger a new search.
        final String query = searchText.toLowerCase();

        if (query.equals(this.currentSearchString)) {
            // Ignore extremely redundant requests.
            return;
        }

        this.currentSearchString = query;

        Map<Date, List<Event>> dates;

        if (ApiUtilities.isStringNullOrEmpty(searchText)) {
            // Treat an empty search text like asking for all events.
            dates = this.getGroupedEvents(this.eventsFilteredForCategories, true, false);
        } else {
            // Filter by the search text.
            dates = this.getGroupedEvents(CollectionUtilities.where(this.eventsFilteredForCategories, new CollectionUtilities.Predicate<Event>() {
                @Override
                public boolean evaluate(Event event) {

                    return event.title != null && event.title.toLowerCase().contains(query) ||
                            event.description != null && event.description.toLowerCase().contains(query) ||
                            event.longDescription != null && event.longDescription.toLowerCase().contains(query) ||
                            event.orgLocation != null && event.orgLocation.name.toLowerCase().contains(query);
                }
            }), true, false);
        }

        // Put the list results into the search results.
        this.searchResults = new ArrayList<>();
        this.searchResults.addAll(dates.values());

        // Sort results by the start date of each date group.
        Collections.sort(this.searchResults, new Comparator<List<Event>>() {
            @Override
            public int compare(List<Event> lhs, List<Event> rhs) {
                // Groups are ordered by the start of their first event. Within a group, events are
                // already sorted by time of day.
                return lhs.get(0).startDate.compareTo(rhs.get(0).startDate);
            }
        });

        this.updateVisibleList();
    }

    /**
     * Gets the events for the given date.
     *
     * @param date The date to get events for.
     * @return The list of events for the date.
     */
    List<Event> eventsForDate(Date date) {
        // The date must be a start-of-day value to match a key. The returned list is the adapter's
        // own group, not a copy, so callers must not modify it.
        List<Event> result = this.groupedCalendarEvents.get(date);
        return result == null ? new ArrayList<Event>() : result;
    }

    // MARK: - Inherited Methods and Interfaces

    @Override
    public int getViewTypeCount() {
        // Matches the two ListItem type constants, so header and event views are recycled
        // separately.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        switch (this.getItemViewType(position)) {
            case ListItem.ITEM_TYPE_HEADER: {
                EventsListHeader cell;

                if (convertView instanceof EventsListHeader) {
                    cell = ((EventsListHeader) convertView);
                } else {
                    cell = ((EventsListHeader) inflater.inflate(R.layout.fragment_events_list_header, parent, false));
                }

                cell.configCell(getItem(position).title);

                return cell;
            }
            case ListItem.ITEM_TYPE_ITEM: {
                EventsListItem cell;

                if (convertView instanceof EventsListItem) {
                    cell = ((EventsListItem) convertView);
                } else {
                    cell = ((EventsListItem) inflater.inflate(R.layout.fragment_events_list_item, parent, false));
                }

                cell.configCell(eventsFragment, getItem(position).event, this.eventsFragment, getItem(position).date);

                // This fires only for the first event view this adapter instance ever creates.
                // Header views never trigger it.
                if (!firedFirstDisplay) {
                    firedFirstDisplay = true;
                    eventsFragment.firstItemDisplayed(cell);
                }

                return cell;
            }
        }

        return null;
    }
}
