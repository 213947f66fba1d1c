/*
 * Builds the share content for an Event: plain text, a tweet, an HTML email body, a subject, a
 * title and image details, all read from the Event passed to the constructor. The text and HTML
 * builders follow the same order: intro or title, then the date and time line, recurrence,
 * location, long description, and finally the shared footer. A change to one section should
 * usually be mirrored in the other. Optional sections are skipped when their field is missing,
 * while startDate and endDate are always formatted.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ShareableContentEvent extends ShareableContent {
    private String subject = "Let's go!";
    /**
     * The %organizationName% placeholder is filled in when getText passes this intro through
     * stringWithTemplatesReplaced.
     */
    private String textMessageIntro = "Remind me to tell you about this event from %organizationName%.";
    private Event event;

    ShareableContentEvent(Context context, Event event) {
        super(context);
        this.event = event;
    }

    @Override
    String getText() {
        //Intro and title
        String text = stringWithTemplatesReplaced(textMessageIntro);
        if (event.title != null && !event.title.isEmpty()) {
            text = text + "\r\n" + event.title;
        }

        //Startdate/Enddate/Recurrence
        DateFormat dFormat = new SimpleDateFormat("EEE MMM d, yyyy");
        // Times use a 12-hour clock with AM/PM, so seven in the evening prints as 07:00PM; both
        // formatters use the device's default locale and time zone.
        DateFormat tFormat = new SimpleDateFormat("hh:mma");
        text = text + "\r\n" + "Event startDate: " + dFormat.format(event.startDate) + " at " +
                tFormat.format(event.startDate) + " - " + tFormat.format(event.endDate) + ".";
        String recurrenceString = event.recurrenceText();
        // recurrenceText is used with no null check, so it must return a non-null string; when
        // non-empty it is appended right after the closing period, with no space.
        if(!recurrenceString.isEmpty()) {
            text += "(" + recurrenceString + ")";
        }

        //Location
        if (event.orgLocation != null && event.orgLocation.name != null && !event.orgLocation.name.isEmpty()) {
            text = text + "\r\n" + "Location: " + event.orgLocation.name + ".";
        }

        //Body
        if (event.longDescription != null && !event.longDescription.isEmpty()) {
            text = text + "\r\n" + event.longDescription;
        }

        //Sharer
        text = text + "\r\n" + sharedFooterText();

        return text;
    }

    @Override
    String getTwitterText() {
        // Turns the organization name into a hashtag by stripping spaces and hyphens, e.g. "Org
        // Name-X" becomes #OrgNameX; other punctuation is kept.
        String hashTagless = stringWithTemplatesReplaced("%organizationName%");
        hashTagless = hashTagless.replace(" ", "");
        hashTagless = hashTagless.replace("-", "");

        String text = "#" + hashTagless + (ApiUtilities.isStringNullOrEmpty(event.title) ? "" : " " + event.title);

        if (!ApiUtilities.isStringNullOrEmpty(event.longDescription)) {
            text = text + " " + event.longDescription;
        }
        // Templates are replaced again over the whole tweet, so placeholders inside the title or
        // description are filled before the via suffix is added.
        text = stringWithTemplatesReplaced(text);
        return getTwitterTextWithViaAppended(text);
    }

    @Override
    String getSubject() {
        return subject;
    }

    @Override
    String getTitle() {
        return event.title;
    }

    @Override
    String getHtml() {
        //Beginning
        String result = standardEmailStart;

        //Title
        if (event.title != null) {
            result = result + htmlSectionLargeTextStart
                    + event.title + htmlSectionLargeTextEnd;
        }

        //Startdate/Enddate/Recurrence
        DateFormat dFormat = new SimpleDateFormat("EEE MMM d, yyyy");
        DateFormat tFormat = new SimpleDateFormat("hh:mma");
        // The HTML version says "from" where the plain text says "at", and it puts recurrence in
        // its own section rather than inline.
        String dateString = dFormat.format(event.startDate);
        String startTimeString = tFormat.format(event.startDate);
        String endTimeString = tFormat.format(event.endDate);
        result = result + htmlSectionRegularTextStart
                + "<b>Event startDate: </b>" + dateString + " from " + startTimeString +
                " - " + endTimeString + htmlSectionRegularTextEnd;
        String recurrenceString = event.recurrenceText();
        if(!recurrenceString.isEmpty()) {
            result += htmlSectionRegularTextStart + recurrenceString + htmlSectionRegularTextEnd;
        }

        //Location
        if (event.orgLocation != null && event.orgLocation.name != null && !event.orgLocation.name.isEmpty()) {
            result = result + htmlSectionRegularTextStart
                +"<b>Location: </b>" + event.orgLocation.name + htmlSectionRegularTextEnd;
        }

        //Body
        if (event.longDescription != null && !event.longDescription.isEmpty()) {
            result = result + htmlSectionRegularTextStart + event.longDescription + htmlSectionRegularTextEnd;
        }

        //Sharer
        result = result + sharedFooterHtml();

        //Footer
        result = result + standardEmailEnd;

        return result;
    }

    @Override
    String getImageUrl() {
        // Returns an empty string rather than null when there is no photo, while getImageAsset
        // hands back the photo itself and so may return null.
        return event.photo == null ? "" : event.photo.getSourceUrlString();
    }

    @Override
    ImageAsset getImageAsset() {
        return event.photo;
    }

    @Override
    String getContentType() {
        return "Event";
    }
}
