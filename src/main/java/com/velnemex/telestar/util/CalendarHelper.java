/*
 * Mirrors alerts into the device calendar through the calendar content provider, and keeps the
 * on/off flag for that mirroring in the default shared preferences. addToCalendar inserts an event
 * plus a reminder for one airing. removeFromCalendar deletes events by calendar id, title and
 * start. syncWithCalendar applies one or the other to every stored alert fetched from
 * AlertsHelper.
 */
package com.velnemex.telestar.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;

import java.util.List;

public class CalendarHelper
{
	static String eventUriString = "content://com.android.calendar/events";
	static String reminderUriString = "content://com.android.calendar/reminders";
	/**
	 * Every insert and delete targets this one calendar id.
	 */
	static int calendarId = 1; // XXX not generic !
	
	public static void addToCalendar(Context context, TVProgramAiring airing)
	{
		ContentValues eventValues = new ContentValues();
		eventValues.put("calendar_id", calendarId);
		eventValues.put("title", airing.title);
		eventValues.put("description", airing.summary);
		eventValues.put("eventLocation", airing.channel.name);
		// The event is pinned to the Europe/Paris zone, while dtstart and dtend below are absolute
		// milliseconds.
		eventValues.put("eventTimezone", "Europe/Paris");

		eventValues.put("allDay", 0);

		eventValues.put("dtstart", airing.start * 1000L);
		// Start and runtime are seconds; start 1,000,000 with runtime 3,600 gives an event from
		// 1,000,000,000 to 1,003,600,000 ms.
		eventValues.put("dtend", (airing.start + airing.runtime) * 1000L);

		eventValues.put("hasAlarm", 1);

		// get the event ID that is the last element in the Uri
		Uri eventUri;
		try
		{
			eventUri = context.getApplicationContext().getContentResolver().insert(Uri.parse(eventUriString), eventValues);
		} catch (SQLiteException | IllegalArgumentException e)
		{
			eventUri = null;
			e.printStackTrace();
		}
		// Without a calendar the event insert fails or yields no Uri; the airing is then skipped.
		if (eventUri == null)
		{
			Log.e("CalendarHelper", "No calendar available");
			return;
		}
		// The returned Uri ends in the new event's numeric id, which the reminder row needs.
		long eventID = Long.parseLong(eventUri.getLastPathSegment());

		ContentValues reminderValues = new ContentValues();
		reminderValues.put("event_id", eventID);
		// The reminder fires 5 minutes before the event, the same lead as the app's own alarm.
		reminderValues.put("minutes", 5);
		reminderValues.put("method", 0);

		try
		{
			context.getContentResolver().insert(Uri.parse(reminderUriString), reminderValues);
		} catch (SQLiteException e)
		{
			Log.e("CalendarHelper", "No calendar available");
			e.printStackTrace();
		}
	}

	public static void removeFromCalendar(Context context, TVProgramAiring airing)
	{
		try
		{
			// Deletes every event in that calendar with this title and start, so repeated inserts
			// all go. An event whose title has since changed no longer matches.
			context.getContentResolver().delete(Uri.parse(eventUriString),
					"calendar_id=? and title=? and dtstart=?",
					new String[] {
							String.valueOf(calendarId), airing.title, String.valueOf(airing.start * 1000L)
					});
		} catch (SQLiteException e)
		{
			Log.e("CalendarHelper", "No calendar available");
			e.printStackTrace();
		}
	}
	
	public static void syncWithCalendar(final Context context, final boolean sync)
	{
		TVChannelLineup channelLineup = TVChannelLineup.activeInstance();
		AlertsHelper alertsHelper = AlertsHelper.getInstance();
		// getAlerts calls back once all stored alerts are resolved. With sync true it inserts an
		// event for each airing, and with false it deletes them.
		alertsHelper.getAlerts(channelLineup, new Callbacks.ProgramAiringsCallback()
		{
			@Override
			public void run(List<TVProgramAiring> airings)
			{
				for (TVProgramAiring mAiring : airings)
				{
					if (sync)
					{
						CalendarHelper.addToCalendar(context, mAiring);
					}
					else
					{
						CalendarHelper.removeFromCalendar(context, mAiring);
					}
				}
			}
		});
	}
	
	// PREFERENCES-------------------------------------------------------------
	public static void recordPreference(String name, String value, Context con)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public static String getPreference(String name, Context con)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
		return sharedPref.getString(name, "");
	}
	
	public static boolean isSyncCalendarEnabled(Context context)
	{
		// A missing preference reads as the empty string, so sync stays off until
		// enableSyncCalendar stores "1".
		return "1".equalsIgnoreCase(getPreference("isSyncCalendarActive", context));
	}

	public static void enableSyncCalendar(Context context)
	{
		recordPreference("isSyncCalendarActive", "1", context);
	}
	
	public static void desableSyncCalendar(Context context)
	{
		recordPreference("isSyncCalendarActive", "0", context);
	}

}
