/*
 * Describes how an event repeats: a type, an interval, day-of-week and day-of-month bit masks, a
 * week number and a date range, plus a list of concrete occurrences. After deserialize, NewsEvent
 * calls updateRecurrenceInfo to give each occurrence an end date. The two lookup methods then rely
 * on those end dates to find the occurrence that covers a given calendar day. getRruleString
 * renders the rule as an iCalendar RRULE value.
 */
package com.veltedor.MyAppAPI.Models;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecurrenceInfo implements JsonSerializableObject<RecurrenceInfo>, JsonSerializableCollection<RecurrenceInfo> {
	/**
	 * Bit i stands for day i+1 of the month, except bit 30, which getRruleString writes as -1.
	 */
	public int daysOfMonthMask;
	/**
	 * Bit i stands for the weekday at index i of ShortWeekDays, Sunday first, so Monday is 2 and
	 * Friday is 32, the same values that DayOfWeek uses.
	 */
	public int daysOfWeekMask;
	public int interval = 1;
	/**
	 * When non-zero, it is prefixed onto every BYDAY entry, so 2 with Monday gives 2MO.
	 */
	public int weekNumber;
	public Date startDate;
	public Date endDate;
	public List<RecurrenceDateInfo> dateInfo;
	RecurrenceType recurrenceType = RecurrenceType.Daily;
	static String[] WeekNames = new String[] { "first", "second", "third", "fourth", "fifth" };
	static String[] DayOfMonthNames = new String[] { "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th", "21st", "22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th", "31st" };

	public RecurrenceInfo() { }

	private RecurrenceInfo(JsonObject jsonObject) {
		deserialize(jsonObject);
	}

	public static RecurrenceInfo getRecurrenceInfo(JsonObject jsonObject) {
		if (jsonObject == null)
			return null;
		return new RecurrenceInfo(jsonObject);
	}

	@Override
    public RecurrenceInfo deserialize(JsonObject jsonObject) {
		if (jsonObject == null)
			return this;
		JsonParseHelper properties = new JsonParseHelper(jsonObject);
		recurrenceType = RecurrenceType.fromInt(properties.getAsInt("RecurrenceType"));
		interval = properties.getAsInt("Interval");
		daysOfWeekMask = properties.getAsInt("DaysOfWeekMask");
		daysOfMonthMask = properties.getAsInt("DaysOfMonthMask");
		weekNumber = properties.getAsInt("WeekNumber");
		startDate = properties.getAsDateUtc("StartDateUTC");
		endDate = properties.getAsDateUtc("EndDateUTC");
		dateInfo = new RecurrenceDateInfo().deserializeCollection (properties.getAsArray("RecurrenceDateInfo"));
		return this;
	}

	@Override
	public List<RecurrenceInfo> deserializeCollection(JsonArray array) {
		return JsonParseHelper.deserializeArray(array, RecurrenceInfo.class);
	}

	/**
	 * Sets each occurrence's end to its start plus durationMillis, so a 10:00 start with 5,400,000
	 * gives 11:30; every startDate must be non-null.
	 */
	public void updateRecurrenceInfo(long durationMillis) {
		if (this.dateInfo == null)
			return;

		Calendar calendar = Calendar.getInstance();
		for (RecurrenceDateInfo dateInfo : this.dateInfo) {
			calendar.setTime(dateInfo.startDate);
			calendar.setTimeInMillis(calendar.getTimeInMillis() + durationMillis);
			dateInfo.endDate = calendar.getTime();
		}
	}

	/**
	 * Walks each occurrence day by day from midnight of its start while its end is still later,
	 * and returns the first start whose days include recurrenceDate, or null. An occurrence from
	 * Monday 22:00 to Tuesday 02:00 matches both days, while one ending exactly at Tuesday
	 * midnight matches only Monday. Each endDate must be non-null, as updateRecurrenceInfo leaves
	 * them.
	 */
	public Date startDateForSpecificDate(Date recurrenceDate) {
		if (dateInfo == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		for (RecurrenceDateInfo dateInfo : this.dateInfo) {
			calendar.setTime(ApiUtilities.startOfDay(dateInfo.startDate));
			while (dateInfo.endDate.after(calendar.getTime())) {
				if (ApiUtilities.datesHaveEqualDate(calendar.getTime(), recurrenceDate))
					return dateInfo.startDate;
				calendar.add(Calendar.DATE, 1);
			}
		}
		return null;
	}

	/**
	 * Uses the same day-by-day walk as startDateForSpecificDate but returns the matching
	 * occurrence's end.
	 */
	public Date endDateForSpecificDate(Date recurrenceDate) {
		if (dateInfo == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		for (RecurrenceDateInfo dateInfo : this.dateInfo) {
			calendar.setTime(ApiUtilities.startOfDay(dateInfo.startDate));
			while (dateInfo.endDate.after(calendar.getTime())) {
				if (ApiUtilities.datesHaveEqualDate(calendar.getTime(), recurrenceDate))
					return dateInfo.endDate;
				calendar.add(Calendar.DATE, 1);
			}
		}
		return null;
	}

	public String getRruleString() {
		String rruleString = "";
		switch (recurrenceType) {
			case Daily:
				rruleString += "FREQ=DAILY;";
				break;
			case Weekly:
				rruleString += "FREQ=WEEKLY;";
				break;
			case Monthly:
				rruleString += "FREQ=MONTHLY;";
				break;
			case Yearly:
				rruleString += "FREQ=YEARLY;";
				break;
			default:
				break;
		}

		// Always emitted, so a weekly rule with interval 2 on Monday and Friday (mask 34) gives
		// FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=MO,FR;.
		rruleString += "INTERVAL=" + interval + ";";

		if (daysOfWeekMask != 0) {
			boolean isFirst = true;
			for (int i=0; i<=6; i++) {
				if ((daysOfWeekMask & (1<<i)) != 0) {
					if (isFirst) {
						rruleString += "WKST=SU;BYDAY=" + ((weekNumber != 0)?weekNumber:"") + ShortWeekDays[i];
						isFirst = false;
					}
					else {
						rruleString += "," + ((weekNumber != 0)?weekNumber:"") + ShortWeekDays[i];
					}
				}
			}
			if (!isFirst) {
				rruleString += ";";
			}
		}

		// A mask of 5 sets bits 0 and 2 and gives BYMONTHDAY=1,3;.
		if (daysOfMonthMask != 0) {
			boolean isFirst = true;
			for (int i=0; i<=31; i++) {
				if ((daysOfMonthMask & (1<<i)) != 0) {
					if (isFirst) {
						rruleString += "BYMONTHDAY=" + ((i == 30) ? -1 : i+1);
						isFirst = false;
					}
					else {
						rruleString += "," + ((i == 30) ? -1 : i+1);
					}
				}
			}
			if (!isFirst) {
				rruleString += ";";
			}
		}

		// UNTIL is the calendar day after endDate, formatted as yyyyMMdd in the default time zone
		// with no time part.
		if (endDate != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(endDate);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			Date untilDate = new Date(calendar.getTimeInMillis());

			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String untilDateString = dateFormat.format(untilDate);
			rruleString += "UNTIL=" + untilDateString + ";";
		}

		return rruleString;
	}

	public enum RecurrenceType {
		Daily (0),
		Weekly (1),
		Monthly (2),
		Yearly (3);

		private int value;
		private static Map<Integer, RecurrenceType> map = new HashMap<>();

		static {
			for (RecurrenceType type : RecurrenceType.values()) {
				map.put(type.value, type);
			}
		}

		RecurrenceType(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes map to Daily, so 9 gives Daily.
		 */
		public static RecurrenceType fromInt(int i) {
			RecurrenceType type = map.get(i);
			return (type == null) ? Daily : type;
		}
	}

	/**
	 * Single-bit weekday values that match daysOfWeekMask; fromInt expects exactly one bit, and
	 * any other value, such as 6, gives Sunday.
	 */
	enum DayOfWeek {
		Sunday(1),
		Monday(2),
		Tuesday(4),
		Wednesday(8),
		Thursday(16),
		Friday(32),
		Saturday(64);

		private int value;
		private static SparseArray<DayOfWeek> map = new SparseArray<>();

		static {
			for (DayOfWeek dayOfWeek : values()) {
				map.put(dayOfWeek.value, dayOfWeek);
			}
		}

		DayOfWeek(int value) {
			this.value = value;
		}

		public static DayOfWeek fromInt(int i) {
			DayOfWeek dayOfWeek = map.get(i);
			return (dayOfWeek == null) ? Sunday : dayOfWeek;
		}
	}

	/**
	 * Indexed by bit position in daysOfWeekMask, so index i holds the code for the DayOfWeek value
	 * 1<<i.
	 */
	private static String[] ShortWeekDays = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

}
