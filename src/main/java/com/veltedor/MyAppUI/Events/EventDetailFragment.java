package com.veltedor.MyAppUI.Events;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.CalendarManager;
import com.veltedor.MyAppAPI.Managers.EventsManager;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.ShareManager.ShareManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.News.NewsDetailFragment;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one event in full: the occurrence chosen in the list, its recurrence, place and
 * description, with RSVP, album, PDF, share and My Events actions. Back closes it through the
 * activity's back stack.
 */
public class EventDetailFragment extends Fragment {

    /**
     * Must be assigned before the view is created, because onCreateView reads it without a null
     * check.
     */
    public Event event;
    /**
     * The list day the event was picked on. It selects the occurrence of a multi-day or recurring
     * event; null shows the event's own dates.
     */
    public Date specificDateForEvent;

    private boolean myEventChanged = false;
    private Button userEventButton;
    private Button albumButton;

    /**
     * True once the event was added to or removed from the member's events here, so the list
     * behind can reload.
     */
    public boolean didMyEventChange() {
        return myEventChanged;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        TextView recurrenceTextView = (TextView) view.findViewById(R.id.recurrenceTextView);
        TextView locationTextView = (TextView) view.findViewById(R.id.locationTextView);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        userEventButton = (Button) view.findViewById(R.id.userEventButton);
        Button rsvpButton = (Button) view.findViewById(R.id.rsvpButton);
        albumButton = (Button) view.findViewById(R.id.albumButton);
        ImageButton pdfButton = (ImageButton) view.findViewById(R.id.pdfButton);
        Button shareButton = (Button) view.findViewById(R.id.shareButton);

        // The occurrence on the chosen day; the day walk needs both of the event's dates. Without a
        // match the event's own dates are shown.
        Date start = event.startDate;
        Date end = event.endDate;
        if (specificDateForEvent != null && event.startDate != null && event.endDate != null) {
            Date occurrenceStart = event.startDateForSpecificDate(specificDateForEvent);
            if (occurrenceStart != null) {
                start = occurrenceStart;
                end = event.endDateForSpecificDate(specificDateForEvent);
            }
        }

        titleTextView.setText(event.title);
        dateTextView.setText(dateText(start, end));
        dateTextView.setVisibility(start == null ? View.GONE : View.VISIBLE);
        setTextOrHide(recurrenceTextView, event.recurrenceText());
        setTextOrHide(locationTextView, (event.orgLocation == null) ? null :
                (event.orgLocation.name + "\n" + event.orgLocation.getFullAddressString(true)).trim());
        descriptionTextView.setText(ApiUtilities.isStringNullOrEmpty(event.longDescription) ? event.description : event.longDescription);

        ((ImageAssetImageView) view.findViewById(R.id.imageView)).setAsset(event.photo, View.GONE);

        // A recurring event may have its own RSVP link per occurrence.
        final String rsvpLink = event.rsvpLinkForDate(start);
        rsvpButton.setVisibility(ApiUtilities.isStringNullOrEmpty(rsvpLink) ? View.GONE : View.VISIBLE);
        rsvpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherUtilities.openUrl(getActivity(), rsvpLink);
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsDetailFragment.openAlbumGallery(EventDetailFragment.this, event.albumId);
            }
        });
        checkAlbumCategories();

        pdfButton.setVisibility(event.pdf == null ? View.GONE : View.VISIBLE);
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened in the Google Docs viewer, as the news detail does.
                LauncherUtilities.openUrl(getActivity(), "https://docs.google.com/gview?url=" + event.pdf.url);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareManager.shareEvent(getActivity(), event);
            }
        });

        // Guests have no events of their own.
        userEventButton.setVisibility(LocalCacheManager.isGuest ? View.GONE : View.VISIBLE);
        userEventButton.setOnClickListener(userEventOnClickListener);
        updateUserEventButton();

        // Only the two glyph buttons use the icon font.
        Typeface iconFont = FontManager.getTypeface(getContext(), "fonts/fontello.ttf");
        FontManager.markAsIconContainer(albumButton, iconFont);
        FontManager.markAsIconContainer(shareButton, iconFont);

        ApplicationTheme theme = ThemeManager.currentTheme;
        titleTextView.setTextColor(theme.darkTextColor);
        dateTextView.setTextColor(theme.darkTextColor);
        recurrenceTextView.setTextColor(theme.mediumTextColor);
        locationTextView.setTextColor(theme.darkTextColor);
        descriptionTextView.setTextColor(theme.darkTextColor);
        userEventButton.setTextColor(theme.iconColor);
        rsvpButton.setTextColor(theme.iconColor);
        albumButton.setTextColor(theme.iconColor);
        pdfButton.setColorFilter(theme.iconColor);
        shareButton.setTextColor(theme.iconColor);

        return view;
    }

    /**
     * "Monday, June 3, 2024 6:00 PM - 7:30 PM"; the end repeats the date only when it falls on
     * another day.
     */
    private static String dateText(Date start, Date end) {
        if (start == null) {
            return "";
        }

        DateFormat dateTimeFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a");
        String text = dateTimeFormat.format(start);
        if (end != null) {
            text += " - " + (ApiUtilities.datesHaveEqualDate(start, end) ? new SimpleDateFormat("h:mm a") : dateTimeFormat).format(end);
        }
        return text;
    }

    private static void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(ApiUtilities.isStringNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * As in the news detail: the album button shows only when the event has an album the member
     * may view.
     */
    private void checkAlbumCategories() {
        albumButton.setVisibility(View.GONE);

        Member member = MembersManager.getCurrentMember();
        if (event.albumId <= 0 || member == null) {
            return;
        }

        member.shouldViewAlbum(event.albumId, new ApiServiceCallback<Boolean>() {
            @Override
            public void result(Boolean result, ApiServiceErrorInfo error) {
                if (result != null && result) {
                    albumButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isMyEvent() {
        Member member = MembersManager.getCurrentMember();
        return member != null && member.isUserEvent(event);
    }

    private void updateUserEventButton() {
        userEventButton.setText(isMyEvent() ? R.string.event_remove_from_my_events : R.string.event_add_to_my_events);
    }

    /**
     * The same questions as the events list: adding asks whether to store the event in the
     * calendar; removing asks whether to remove it from the calendar only when it is there.
     */
    private final View.OnClickListener userEventOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (LocalCacheManager.isGuest) {
                return;
            }

            final boolean add = !isMyEvent();
            if (!add && !CalendarManager.isEventInCalendar(event)) {
                changeMyEvent(false, false);
                return;
            }

            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    changeMyEvent(add, which == DialogInterface.BUTTON_POSITIVE);
                }
            };
            new AlertDialog.Builder(getActivity())
                    .setMessage(add ? R.string.store_event_in_calendar : R.string.remove_event_from_calendar)
                    .setPositiveButton(R.string.yes, answer)
                    .setNegativeButton(R.string.no, answer)
                    .show();
        }
    };

    /**
     * The button follows the member's events once the server has answered; an error is shown and
     * changes nothing.
     */
    private void changeMyEvent(boolean add, boolean withCalendar) {
        ApiServiceCallback<Event> callback = new ApiServiceCallback<Event>() {
            @Override
            public void result(Event value, ApiServiceErrorInfo error) {
                if (error == null) {
                    myEventChanged = true;
                } else if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(error.errorMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                updateUserEventButton();
            }
        };

        // The activity handles the calendar permission request.
        if (add) {
            EventsManager.addToUserEvents(getActivity(), event, withCalendar, callback);
        } else {
            EventsManager.removeFromUserEvents(getActivity(), event, withCalendar, callback);
        }
    }
}
