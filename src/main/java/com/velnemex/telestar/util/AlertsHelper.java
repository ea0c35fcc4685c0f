/*
 * Keeps the user's programme alerts. Each alert is a channel id plus a start time, stored as one
 * delimited string in a private preferences file, with an AlarmManager broadcast set five minutes
 * before the start. addAlert and removeAlert keep the stored set, the scheduled alarm and, when
 * calendar sync is on, the device calendar in step. getAlerts turns the stored pairs back into
 * airings asynchronously through SerialOperationsHelper. Each getInstance call first drops alerts
 * whose trigger time has passed.
 */
package com.velnemex.telestar.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.util.SerialOperationsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertsHelper
{
    // Constants
    private static final String PREFS_ALERTS_SET = "PREFS_ALERTS_SET";
    /**
     * Every alert's PendingIntent shares this request code, so alerts stay distinct only through
     * the per-airing data Uri set on the intent.
     */
    private static final int ALERTS_REQUEST_CODE = 1;
    
    // Data Members
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    
    // Singleton
    private static AlertsHelper sInstance = null;
    private AlertsHelper() {super(); mContext = TelestarApplication.getAppContext(); mSharedPreferences = mContext.getSharedPreferences("alerts", Context.MODE_PRIVATE);}
    /**
     * Creates the instance on first use, then prunes passed alerts on every call, which rewrites
     * the preference each time.
     */
    public static AlertsHelper getInstance() {if (sInstance == null) sInstance = new AlertsHelper(); sInstance.cleanOldAlerts(); return sInstance;}
    
    // AlertData
    private static class AlertData
    {
        int mChannelId;
        long mStart;
        
        AlertData(int channelId, long start)
        {
            super();
            mChannelId = channelId;
            mStart = start;
        }
        
        public boolean isPassed()
        {
            // An alert is passed once its trigger time (5 minutes before start) is reached
            return mStart - 300 <= TimeHelper.now();
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality on both fields lets the HashSet reject a duplicate in addAlert and find the
            // entry to drop in removeAlert.
            return (o instanceof AlertData) && (mChannelId == ((AlertData) o).mChannelId) && (mStart == ((AlertData) o).mStart);
        }

        @Override
        public int hashCode()
        {
            // Equal alerts always hash alike, as HashSet needs; channel 3 with start 8 gives 3 ^ 8
            // = 11.
            return mChannelId ^ (int) mStart;
        }
        
        
    }
    
    // Alerts
    public int getAlertsCount()
    {
        return getAlertDataSet().size();
    }
    
    /**
     * With no stored alert the callback runs at once with an empty list. Otherwise it runs after
     * all allData.size() dispatched operations have rejoined.
     */
    public void getAlerts(TVChannelLineup channelLineup, final Callbacks.ProgramAiringsCallback callback)
    {
        // Get alerted airings
        final Set<AlertData> allData = getAlertDataSet();

        // Initialize list holder
        final List<TVProgramAiring> all = new ArrayList<TVProgramAiring>();
        
        // Check alerts
        if (allData.size() > 0)
        {
            // Dispatch operations
            final SerialOperationsHelper serial = new SerialOperationsHelper("PrefsLoad", allData.size(), new Runnable() {public void run() { callback.run(all); } });
            
            // Loop into this page airings
            for (final AlertData data: allData) serial.dispatch(new Runnable() { public void run() {
                TVChannel channel = TVChannelLineup.activeInstance().channelForId(data.mChannelId);
                // Both branches end in serial.rejoin(null). An alert whose channel is missing from
                // the active lineup still counts toward completion but is left out of the list.
                if (channel != null) TVProgramAiring.airingForChannel(channel, data.mStart, new Callbacks.AiringCallback() {
                    public void run(TVProgramAiring airing) { all.add(airing); serial.rejoin(null); } } ); else serial.rejoin(null); } });
        }
        else callback.run(all);
    }
    
    /**
     * Returns false with no side effects when the same channel and start are already stored.
     * Otherwise it schedules the alarm, stores the alert, optionally adds a calendar event and
     * returns true.
     */
    public boolean addAlert(TVProgramAiring airing)
    {
        // Initialize success flag
        boolean success = true;
        
        // Get alerted airings
        Set<AlertData> data = getAlertDataSet();
        AlertData newAlert = new AlertData(airing.channel.channelId, airing.start);
        
        // Check availability
        if (!data.contains(newAlert))
        {
            // Get alarm manager
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            
            // Initialize intent for executing AlarmReceiver
            Intent intent = new Intent(mContext, AlertsAlarmReceiver.class);
            // The data Uri makes each airing's intent distinct, so getBroadcast with the shared
            // request code gives a separate alarm per airing instead of FLAG_UPDATE_CURRENT
            // overwriting one.
            intent.setData(Uri.parse("telestar://airing:" + airing.channel.channelId + ":" + airing.start));
            intent.putExtra(AlertsAlarmReceiver.EXTRA_PROGRAM_AIRING, airing);
            // The alarm below wakes the device at (start - 300) * 1000 ms; a start of 1,000,000 s
            // fires at 999,700,000 ms.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALERTS_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Use alarm manager to trigger the alert 5 minutes before start
            alarmManager.set(AlarmManager.RTC_WAKEUP, (airing.start - 300L) * 1000L, pendingIntent);
            
            // Add new alert
            data.add(newAlert);
            
            // Set preference
            setAlertDataSet(data);

            if (CalendarHelper.isSyncCalendarEnabled(mContext))
            {
                CalendarHelper.addToCalendar(mContext, airing);
            }
        }
        else
        {
            // Set success
            success = false;
        }
        
        // Return
        return success;
    }

    /**
     * Rebuilds the same component, data Uri and request code as addAlert, so the PendingIntent
     * matches the scheduled one and the cancel takes effect. Extras play no part in that match.
     */
    public void removeAlert(TVProgramAiring airing)
    {
        // Initialize intent for executing AlarmReceiver
        Intent intent = new Intent(mContext, AlertsAlarmReceiver.class);
        intent.setData(Uri.parse("telestar://airing:" + airing.channel.channelId + ":" + airing.start));
        intent.putExtra(AlertsAlarmReceiver.EXTRA_PROGRAM_AIRING, airing);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALERTS_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get alarm manager
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Cancel alert
        alarmManager.cancel(pendingIntent);
        
        // Remove associated alert
        Set<AlertData> data = getAlertDataSet();
        // Removing an alert that was never stored leaves the set unchanged, but the set is still
        // written back and the calendar removal still runs.
        data.remove(new AlertData(airing.channel.channelId, airing.start));
        
        // Set preference
        setAlertDataSet(data);

        if (CalendarHelper.isSyncCalendarEnabled(mContext))
        {
            CalendarHelper.removeFromCalendar(mContext, airing);
        }
    }
    
    // Private
    private void cleanOldAlerts()
    {
        Set<AlertData> dataSet = getAlertDataSet();
        Set<AlertData> newDataSet = new HashSet<AlertData>();
        // Keeps only alerts whose trigger time, start minus 300 seconds, is still later than
        // TimeHelper.now().
        for (AlertData data: dataSet) if (!data.isPassed()) newDataSet.add(data);
        setAlertDataSet(newDataSet);
    }
    
    /**
     * Parses a stored value such as "12:1400000000|7:1400003600" into two AlertData entries. An
     * absent or empty value yields an empty set.
     */
    private Set<AlertData> getAlertDataSet()
    {
        // Initialize holder
        Set<AlertData> all = new HashSet<AlertData>();

        // Check preferences
        if (mSharedPreferences != null)
        {
            // Get set
            String data = mSharedPreferences.getString(PREFS_ALERTS_SET, "");

            // Split
            if (data.length() > 0)
            {
                // Extract individual data fields
                String[] datas = data.split("\\|");
                for (String d : datas)
                {
                    String[] fields = d.split("\\:");
                    // An entry without a colon, or with non-numeric fields, throws here, and this
                    // method does not catch it.
                    all.add(new AlertData(Integer.parseInt(fields[0]), Long.parseLong(fields[1])));
                }
            }
        }

        // Return
        return all;
    }
    
    private void setAlertDataSet(Set<AlertData> dataSet)
    {
        // Sanity check
        if (mSharedPreferences != null)
        {
            // Build set
            String data = new String();
            for (AlertData d: dataSet)
            {
                data += d.mChannelId + ":" + d.mStart + "|";
            }
            if (data.length() > 0)
            {
                // Drops the trailing separator left by the loop. An empty set stores the empty
                // string, which reads back as no alerts, and commit writes synchronously.
                data = data.substring(0, data.length() - 1);
            }
            
            // Store set
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(PREFS_ALERTS_SET, data);
            editor.commit();
        }
    }
}
