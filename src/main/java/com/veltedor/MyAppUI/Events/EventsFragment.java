package com.veltedor.MyAppUI.Events;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.EventsManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppUI.MainTabBar.TabBarFragment;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.HelpOverlayUtilities;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

/**
 * Controls the events view and its search and filter functions.
 */
public class EventsFragment extends TabBarFragment implements EventsListItem.EventListItemCallback {
    // MARK: - Instance Properties

    private Date firstDate;
    private Date lastDate;
    private Date selectedDate;
    private MaterialCalendarView calendarView;
    private EventsArrayAdapter adapter;
    private Button calendarButton;
    private Button myEventsButton;
    private TextView messageTextView;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private EventsArrayAdapter.ViewMode preSearchViewMode;
    private String previousSearchText = null;
    private ListView eventsListView;
    private List<EventCategory> memberCategories;

    // MARK: - Overridden Methods And Interfaces

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the main view.
        View result = inflater.inflate(R.layout.fragment_events, container, false);

        // Indicate that this fragment wishes to use a menu.
        setHasOptionsMenu(true);

        // Provide references to the views.
        this.calendarButton = result.findViewById(R.id.calendarButton);
        this.myEventsButton = result.findViewById(R.id.myEventsButton);
        this.calendarView = result.findViewById(R.id.calendarView);
        this.eventsListView = result.findViewById(R.id.eventsListView);
        this.messageTextView = result.findViewById(R.id.messageTextView);

        // These buttons basically switch modes, so use a single action.
        View.OnClickListener buttonAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than the calendar button selects MyEvents.
                switchToViewMode(v == calendarButton ? EventsArrayAdapter.ViewMode.Calendar : EventsArrayAdapter.ViewMode.MyEvents);
            }
        };
        this.calendarButton.setOnClickListener(buttonAction);
        this.myEventsButton.setOnClickListener(buttonAction);

        // Create and customize a new adapter;
        this.adapter = new EventsArrayAdapter(this.getContext(), 0, this);
        this.eventsListView.setAdapter(this.adapter);
        this.eventsListView.setOnItemClickListener(this.onItemClickListener);

        // Get start and end dates for the calendar. These should encompass the data we're loading.
        Calendar cal = Calendar.getInstance();
        // The range runs from three months before now to nine months after, which matches the
        // nine-month span shown in MyEvents mode.
        cal.add(Calendar.MONTH, -3);
        this.firstDate = cal.getTime();
        cal.add(Calendar.MONTH, 12);
        this.lastDate = cal.getTime();

        this.setupCalendar();

        this.applyTheme();

        // Load data for the calendar here.
        this.loadData();

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Generate the menu for the events page;
        inflater.inflate(R.menu.search,menu);

        // Get the search menu item because we have to programmatically expand/hide it.
        this.searchMenuItem = menu.findItem(R.id.search);

        // Give the search menu item a real search view and set up its callbacks.
        this.searchView = (SearchView) searchMenuItem.getActionView();
        int imeOptions = this.searchView.getImeOptions();
        // This flag stops a landscape keyboard from taking over the screen with a full-screen
        // editor, so the filtered list stays visible while the user types.
        this.searchView.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // This runs on each keystroke. The adapter skips queries equal to the last one it
                // handled.
                adapter.search(newText);
                return true;
            }
        });

        // When the menu item is expanded or collapsed, change the view mode.
        MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Save the pre-search view mode.
                preSearchViewMode = adapter.getViewMode();

                switchToViewMode(EventsArrayAdapter.ViewMode.Search);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restore the pre-search view mode.
                switchToViewMode(preSearchViewMode);
                return true;
            }
        });
    }

    @Override
    public void tabBecameVisible() {
        // If the view is being shown again, make sure that the search menu item is also showing again.
        this.restoreSearch();
    }

    @Override
    public boolean onBackPressed() {
        // Check if the view is being shown again after the user has been in the event details screen.
        EventDetailFragment eventDetailFragment = (EventDetailFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag("eventDetail");

        // The detail fragment is found by the "eventDetail" tag used when it was added.
        if (eventDetailFragment != null && eventDetailFragment.didMyEventChange()) {
            // Reload the data because the user may have signed up for something new.
            this.loadData();
        }

        // This always returns false, whether or not a reload was started.
        return false;
    }

    @Override
    public void myEventsChanged(Event event) {
        // Reload the data because the user may have signed up for something new.
        this.loadData();
    }

    // MARK: - Instance Methods

    /**
     * Applies the application's theme to this fragment.
     */
    private void applyTheme() {
        ApplicationTheme theme = ThemeManager.currentTheme;

        this.calendarButton.setTextColor(theme.lightTextColor);
        this.calendarButton.setBackgroundColor(theme.mainThemeDarkColor);

        this.myEventsButton.setTextColor(theme.lightTextColor);
        this.myEventsButton.setBackgroundColor(theme.mainThemeLightColor);

        this.calendarView.setSelectionColor(theme.accentColor);
        // The decorator reads the adapter's calendar groups, so invalidateDecorators is needed
        // after data loads for the dots to update.
        this.calendarView.addDecorator(new CalendarEventDecorator(theme.accentColor));
        this.calendarView.setArrowColor(theme.accentColor);
    }

    /**
     * Collapses the search menu item of the fragment.
     *
     * @param view The current focused view that is to lose focus when the search menu item is collapsed.
     */
    private void collapseSearch(View view) {
        // Close the keyboard and collapse the search text box.
        hideKeyboardFrom(this.getContext(), view);
        // Collapsing fires the collapse listener, which switches back to the pre-search view mode.
        MenuItemCompat.collapseActionView(this.searchMenuItem);
    }

    /**
     * If the previous search input is available, restores the search menu item to the state it was before going deeper
     * into the fragment hierarchy.
     */
    private void restoreSearch() {
        if (this.searchMenuItem != null) {
            this.searchMenuItem.setVisible(true);

            if (this.previousSearchText != null) {
                // If there was a previous search, restore the state, preserving the text that was last typed.
                this.searchMenuItem.expandActionView();
                this.searchView.setQuery(this.previousSearchText, false);
                this.searchView.setIconified(false);
            }
        }
    }

    /**
     * Sets up the calendar for this fragment.
     */
    private void setupCalendar() {
        this.calendarView.state().edit()
                .setMinimumDate(this.firstDate)
                .setMaximumDate(this.lastDate)
                .commit();

        // This is the current time, not midnight. The adapter truncates it when looking up the
        // calendar day.
        this.selectedDate = new Date();
        this.calendarView.setSelectedDate(this.selectedDate);
        this.calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                selectedDate = date.getDate();

                adapter.changeDate(selectedDate);

                // changeDate rebuilds the list synchronously, so getCount already reflects the new
                // day.
                messageTextView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Make the top of the calendar black.
        this.calendarView.getChildAt(0).setBackgroundColor(Color.BLACK);
    }

    /**
     * Loads and displays the current month's data to the screen.
     */
    private void loadData() {
        // Switch to the loading view.
        this.eventsListView.setVisibility(View.GONE);
        this.messageTextView.setText(R.string.loading_events);
        this.messageTextView.setVisibility(View.VISIBLE);

        // Load the member's main member record to get the categories that are relevant.
        MembersManager.getMember(null, new ApiServiceCallback<Member>() {
            @Override
            public void result(Member result, ApiServiceErrorInfo error) {
                if (error != null || result == null || result.memberInfo == null || result.memberInfo.categories == null) {
                    // Fall back to an empty category list.
                    memberCategories = new ArrayList<>();
                } else {
                    memberCategories = result.memberInfo.categories;
                }

                // Provide the list of allowed categories to the adapter.
                adapter.updateCategories(memberCategories);

                // Load the events only after we download the categories.
                EventsManager.getFeed(firstDate, lastDate, null, new ApiServiceCollectionCallback<Event>() {
                    @Override
                    public void result(List<Event> result, ApiServiceErrorInfo error) {
                        handledLoadedEvents(result, error);
                    }
                });
            }
        });
    }

    /**
     * Method to handle the callback from loading events.
     *
     * @param result A list of the retrieved events.
     * @param error Error information if something went wrong.
     */
    private void handledLoadedEvents(List<Event> result, ApiServiceErrorInfo error) {
        this.eventsListView.setVisibility(View.VISIBLE);
        // The empty-state text is set up front. The branches below decide only whether it is
        // visible.
        this.messageTextView.setText(R.string.no_events_scheduled);

        if (error == null && result != null && result.size() != 0) {
            // If there are events to be loaded, provide it.
            this.adapter.updateData(result, this.selectedDate);

            this.messageTextView.setVisibility(this.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            this.calendarView.invalidateDecorators();
        } else {
            // Otherwise, make sure the list is empty.
            this.adapter.updateData(new ArrayList<Event>(), this.selectedDate);

            this.messageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches between available view modes of the fragment.
     *
     * @param newViewMode The new view mode.
     */
    private void switchToViewMode(EventsArrayAdapter.ViewMode newViewMode) {
        if (this.adapter.getViewMode() == newViewMode) {
            // Ignore redundant view mode switches.
            return;
        }

        // setViewMode rebuilds the list synchronously, so the getCount checks below see the new
        // mode's items.
        this.adapter.setViewMode(newViewMode);

        ApplicationTheme theme = ThemeManager.currentTheme;

        if (newViewMode == EventsArrayAdapter.ViewMode.Search) {
            // In search mode, hide the calendar and the mode buttons.
            this.calendarView.setVisibility(View.GONE);
            this.calendarButton.setVisibility(View.GONE);
            this.myEventsButton.setVisibility(View.GONE);

            // Entering Search runs an empty search, which lists all category-filtered events.
            this.messageTextView.setVisibility(this.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            // Show the buttons in all modes.
            this.calendarButton.setVisibility(View.VISIBLE);
            this.myEventsButton.setVisibility(View.VISIBLE);

            // For other modes, set buttons to their default colors and make note of which one is selected.
            if (newViewMode == EventsArrayAdapter.ViewMode.Calendar) {
                this.calendarButton.setBackgroundColor(theme.mainThemeDarkColor);
                this.myEventsButton.setBackgroundColor(theme.mainThemeLightColor);

                this.calendarView.setVisibility(View.VISIBLE);

                this.messageTextView.setVisibility(this.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                this.calendarView.setVisibility(View.GONE);

                this.calendarButton.setBackgroundColor(theme.mainThemeLightColor);
                this.myEventsButton.setBackgroundColor(theme.mainThemeDarkColor);

                this.messageTextView.setVisibility(this.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Hides the keyboard that's associated with the provided view.
     *
     * @param context The application context for the view.
     * @param view The view that has focus.
     */
    private static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Performs the default action of the list view and sets up a callback for when this is to be clicked.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Header rows are not EventsListItem views, so clicks on them are ignored.
            if (!(view instanceof EventsListItem)) {
                return;
            }

            // If a standard item was clicked, create a new detail fragment to show the details
            // for the selected event.
            EventDetailFragment eventDetailFragment = new EventDetailFragment();
            eventDetailFragment.event = ((EventsListItem) view).event;
            eventDetailFragment.specificDateForEvent = ((EventsListItem) view).date;

            // The text is captured before collapsing, because collapsing closes the search view.
            // It stays null when search was not open, so restoreSearch leaves search closed.
            previousSearchText = searchView == null || searchView.isIconified() ? null : searchView.getQuery().toString();

            if (previousSearchText != null) {
                collapseSearch(view);
            }

            // The search item stays hidden until tabBecameVisible calls restoreSearch.
            searchMenuItem.setVisible(false);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.events_fragment_container, eventDetailFragment, "eventDetail")
                    .addToBackStack(eventDetailFragment.toString())
                    .commit();
        }
    };

    private class CalendarEventDecorator implements DayViewDecorator {
        private final int color;

        CalendarEventDecorator(int color) {
            this.color = color;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // This relies on day.getDate() being the start of the day to match the adapter's keys.
            return adapter.eventsForDate(day.getDate()).size() > 0;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Draws a dot of radius 5 in the theme accent color under days that have events.
            view.addSpan(new DotSpan(5, this.color));
        }
    }

    /**
     * The adapter calls this once, with the first event view it creates.
     */
    public void firstItemDisplayed(EventsListItem item) {
        showHelpOverlay(item);
    }

    private void showHelpOverlay(View firstItem) {
        // Create show case for tutorial
        final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(),
                "EventsFragment");

        // Description of the first item
        sequence.addSequenceItem(HelpOverlayUtilities
                .createRectangleHelpOverlay(getActivity(), firstItem,
                        getString(R.string.overlay_text_events_list)));
        // Description of the Calendar Icon
        sequence.addSequenceItem(HelpOverlayUtilities
                .createCircleHelpOverlay(getActivity(), firstItem.findViewById(R.id.userEventButton),
                        getString(R.string.overlay_text_events_calendar_icon)));
        // Description of the My events Button
        sequence.addSequenceItem(HelpOverlayUtilities
                .createCircleHelpOverlay(getActivity(), myEventsButton,
                        getString(R.string.overlay_text_events_my_events_button)));
        // Description of the Search Button
        sequence.addSequenceItem(HelpOverlayUtilities
                .createRectangleHelpOverlay(getActivity(), searchView,
                        getString(R.string.overlay_text_events_search_button)));
        // Setup Done. Lets Start the show
        sequence.start();
    }
}
