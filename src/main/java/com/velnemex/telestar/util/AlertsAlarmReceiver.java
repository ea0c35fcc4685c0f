/*
 * Turns a fired alert alarm into a status-bar notification. The broadcast carries a serialized
 * TVProgramAiring under EXTRA_PROGRAM_AIRING, as scheduled by AlertsHelper.addAlert. The receiver
 * formats ticker, title and body strings from that airing's title, channel name and start time. It
 * posts them under one fixed notification id, and a tap on the notification opens MainActivity. A
 * broadcast without the extra does nothing.
 */
package com.velnemex.telestar.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlertsAlarmReceiver extends BroadcastReceiver
{
    // Constants
    public static final int NOTIFICATION_ID = 1;
    /**
     * AlertsHelper uses this same key when it schedules and cancels the alarm intent.
     */
    public static final String EXTRA_PROGRAM_AIRING = "EXTRA_PROGRAM_AIRING";
    private static final String TAG = "AlertsAlarmReceiver";

    /**
     * Needed because the notification is built with the legacy Notification constructor and
     * setLatestEventInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception in the block, such as an airing with no channel or a format string that
        // doesn't fit its arguments, is only printed, and the broadcast then ends without a
        // notification.
        try
        {
            Log.w(TAG, "onReceive(" + context + ", " + intent + ")");
            
            // Get program airing info
            TVProgramAiring programAiring = (TVProgramAiring) intent.getSerializableExtra(EXTRA_PROGRAM_AIRING);
            
            // Check program airing
            if (programAiring != null)
            {
                // Get intent for executing MainActivity
                Intent activityIntent = new Intent(context, MainActivity.class);
                // This only launches MainActivity; the airing itself is not passed on to the
                // activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                // Initialize a pending intent
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Initialize alert notification
                Notification notification = new Notification();

                // Build notification message / summary
                String notificationTickerFormat = context.getString(R.string.alert_ticker);
                String notificationTitleFormat = context.getString(R.string.alert_title);
                String notificationContentFormat = context.getString(R.string.alert_message);
                // Hours are unpadded and minutes padded, with a literal h between them, so 20:05
                // prints as 20h05. The airing start is in seconds, hence the multiplication by
                // 1000 below.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H'h'mm");
                notification.tickerText = String.format(notificationTickerFormat, programAiring.title, programAiring.channel.name, simpleDateFormat.format(new Date(programAiring.start * 1000L)));
                notification.icon = R.drawable.ic_stat_notification_telestar_rouge;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                notification.ledARGB = 0xFFB60F1D;
                notification.ledOnMS = 1000;
                notification.ledOffMS = 1000;
                String notificationTitle = String.format(notificationTitleFormat, programAiring.title);
                String notificationContent = String.format(notificationContentFormat, programAiring.channel.name, simpleDateFormat.format(new Date(programAiring.start * 1000L)));
                notification.setLatestEventInfo(context, notificationTitle, notificationContent, contentIntent);

                // Emit the alert
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Because the id is always NOTIFICATION_ID, a new alert replaces the previous one
                // if it is still shown.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
