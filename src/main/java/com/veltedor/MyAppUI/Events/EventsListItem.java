/*
 * Renders one row of an events list and lets the current member add or remove that event from
 * their own events. onFinishInflate binds the child views, wires the button and colors them from
 * the current theme. configCell must then supply the fragment, event, callback and row date before
 * any click, because the click path reads all of them. A click flips the button at once, may show
 * a dialog asking about the device calendar, then calls EventsManager, whose result is handed to
 * the owner's myEventsChanged.
 */
package com.veltedor.MyAppUI.Events;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.CalendarManager;
import com.veltedor.MyAppAPI.Managers.EventsManager;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventsListItem extends RelativeLayout {

    /**
     * Implemented by the list owner. It receives the event value that EventsManager returns after
     * an add or remove, so the owner can refresh its lists.
     */
    interface EventListItemCallback {
        void myEventsChanged(Event event);
    }

    private FrameLayout separator;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private TextView titleTextView;
    private TextView locationTextView;
    private Button userEventButton;

    /**
     * Used only to get an Activity for the confirmation dialogs, so a click before configCell has
     * run would have no fragment to use.
     */
    private EventsFragment eventFragment;
    public Event event;
    private EventListItemCallback callback;
    /**
     * The day this row is listed under, so a multi-day event can show different times on different
     * days.
     */
    public Date date;

    public EventsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once the child views exist, so the findViewById lookups work here and would not in the
     * constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        separator = findViewById(R.id.separator);
        startTimeTextView = findViewById(R.id.startTimeTextView);
        endTimeTextView = findViewById(R.id.endTimeTextView);
        titleTextView = findViewById(R.id.titleTextView);
        locationTextView = findViewById(R.id.locationTextView);

        userEventButton = findViewById(R.id.userEventButton);
        // The listener field is initialized with the instance, before this method runs, so it is
        // non-null here.
        userEventButton.setOnClickListener(buttonOnClickListener);

        // Use the fontello icon font for the icon views in this item.
        Typeface typeface = FontManager.getTypeface(getContext(), "fonts/fontello.ttf");
        FontManager.markAsIconContainer(this, typeface);

        // Update the UI to be the color of the current theme.
        applyTheme();
    }

    /**
     * Only onFinishInflate calls this, so a theme change after inflation does not recolor an
     * existing row.
     */
    private void applyTheme() {

        // Store a reference to the current theme.
        ApplicationTheme theme = ThemeManager.currentTheme;

        // Set the text and fill colors.
        startTimeTextView.setTextColor(theme.darkTextColor);
        endTimeTextView.setTextColor(theme.mediumTextColor);
        titleTextView.setTextColor(theme.darkTextColor);
        locationTextView.setTextColor(theme.darkTextColor);
        separator.setBackgroundColor(theme.accentColor);
    }

    /**
     * Called for each row with its data. Nothing is cleared first, so a reused row simply takes
     * the new values.
     */
    public void configCell(EventsFragment eventFragment, Event event, EventListItemCallback callback, Date date) {

        this.eventFragment = eventFragment;
        this.event = event;
        this.callback = callback;
        this.date = date;

        // Format for the start and end times.
        final DateFormat format = new SimpleDateFormat("h:mm a");

        // Set the start dates (only for start day for multi day).
        startTimeTextView.setText((!event.isMultiDay() || (date == null) || event.isStartDay(date)) ?
                format.format(event.startDate) : "- - -");
        // The end time shows unless the event is multi-day and date is not its end day. For a
        // three-day event listed on its middle day, both start and end show "- - -". On the last
        // day, the start shows dashes and the end shows the time.
        endTimeTextView.setText((!event.isMultiDay() || event.isEndDay(date)) ?
                format.format(event.endDate) : "- - -");

        // Set the titles.
        titleTextView.setText(event.title);

        // Set the location.
        locationTextView.setText((event.orgLocation == null) ? "" : event.orgLocation.name);

        // Set the user event status.
        userEventButton.setSelected(MembersManager.getCurrentMember().isUserEvent(event));
        // The color depends on the selected state that was just set, so it must come after
        // setSelected.
        setButtonColor();
    }

    /**
     * A selected button uses the theme's icon color, and an unselected one uses the medium text
     * color.
     */
    private void setButtonColor() {

        // Set status and theme colors.
        ApplicationTheme theme = ThemeManager.currentTheme;
        userEventButton.setTextColor(userEventButton.isSelected() ?
                theme.iconColor : theme.mediumTextColor);
    }

    private final OnClickListener buttonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // Skip if guest user.
            if (LocalCacheManager.isGuest)
                return;

            // Update the UI.
            userEventButton.setSelected(!userEventButton.isSelected());
            // The button flips before the request runs, so the row shows the new state even while
            // the add or remove is still pending.
            setButtonColor();

            // Check if the event is already a user event.
            final boolean hasMember = MembersManager.getCurrentMember().isUserEvent(event);
            // Membership is read from the member record, not from the button, which has just been
            // flipped.
            if (hasMember) {
                final boolean isInCalendar = CalendarManager.isEventInCalendar(event);
                // The calendar prompt appears only when the event is already in the calendar. Yes
                // removes it from both places, and No removes it from user events only.
                if (isInCalendar) {
                    new AlertDialog.Builder(eventFragment.getActivity())
                            .setMessage(R.string.remove_event_from_calendar)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeFromUserEvents(true);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeFromUserEvents(false);
                                }
                            })
                            .show();
                } else {
                    // There is no calendar copy to ask about, so the event is removed from user
                    // events without a dialog.
                    removeFromUserEvents(false);
                }
            } else {
                // Ask whether to also store the event in the calendar.
                new AlertDialog.Builder(eventFragment.getActivity())
                        .setMessage(R.string.store_event_in_calendar)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addToUserEvents(true);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addToUserEvents(false);
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Both dialog answers lead here, and the flag tells EventsManager whether to also write to the
     * calendar.
     */
    private void addToUserEvents(boolean addToCalendar) {

        // Add to user events, optionally also storing it in the calendar.
        EventsManager.addToUserEvents(getContext(), event, addToCalendar, new ApiServiceCallback<Event>() {
            @Override
            public void result(Event value, ApiServiceErrorInfo errorInfo) {
                // The returned value is passed on as is, without looking at errorInfo.
                callback.myEventsChanged(value);
            }
        });
    }

    /**
     * This mirrors addToUserEvents. The flag controls whether the calendar entry is removed as
     * well.
     */
    private void removeFromUserEvents(boolean removeFromCalendar) {

        // Remove from user events, optionally also removing it from the calendar.
        EventsManager.removeFromUserEvents(getContext(), event, removeFromCalendar, new ApiServiceCallback<Event>() {
            @Override
            public void result(Event value, ApiServiceErrorInfo errorInfo) {
                callback.myEventsChanged(value);
            }
        });
    }
}
