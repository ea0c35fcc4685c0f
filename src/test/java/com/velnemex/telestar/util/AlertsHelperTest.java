/*
 * Checks the alert flow end to end: it fetches an airing on channel 1 starting after ten minutes
 * from now, adds it as an alert, then fires the scheduled alarm by hand into AlertsAlarmReceiver
 * and checks the notification's ticker text. The lineup has to be loaded before the airing lookup.
 * The alarm has to be read from the shadow alarm manager before its saved intent can be replayed
 * into the receiver.
 */
package com.velnemex.telestar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlertsHelperTest {

    @Test
    public void anAlertRingsFiveMinutesBeforeAndPostsTheNotification() throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // The lineup is fetched inside the Callable passed to StandIn.onWorker, and that call's
        // return value is the lineup used for the airing lookup below.
        final TVChannelLineup lineup = StandIn.onWorker(new Callable<TVChannelLineup>() {
            public TVChannelLineup call() {
                return TVChannelLineup.activeInstance();
            }
        });
        final StandIn.Answer<TVProgramAiring> next = new StandIn.Answer<TVProgramAiring>();
        // Asks for the next airing on channel 1 after now plus 600 seconds; the callback stores it
        // in the Answer, and next.get() reads it back.
        TVProgramAiring.nextAiringForChannel(lineup.channelForId(1), TimeHelper.now() + 600, new Callbacks.AiringCallback() {
            public void run(TVProgramAiring airing) {
                next.set(airing);
            }
        });
        TVProgramAiring airing = next.get();

        // addAlert returns true for a new airing and false for the same airing again, so the count
        // stays at one.
        assertEquals(true, AlertsHelper.getInstance().addAlert(airing));
        assertFalse(AlertsHelper.getInstance().addAlert(airing));
        assertEquals(1, AlertsHelper.getInstance().getAlertsCount());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Airing times are in seconds and the alarm time is in milliseconds, so the alarm is
        // expected 300 seconds before the start; a start of 1000 s expects 700000 ms.
        assertEquals((airing.start - 300) * 1000, alarm.getTriggerAtMs());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlertsAlarmReceiver().onReceive(context, fired);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(AlertsAlarmReceiver.NOTIFICATION_ID);
        // The expected ticker is the title, the channel, then the start as hour, a literal h and
        // two-digit minutes in the default time zone; a start at 9:05 gives 9h05.
        assertEquals(airing.title + " sur TF1 à " + new java.text.SimpleDateFormat("H'h'mm").format(new java.util.Date(airing.start * 1000)),
                notification.tickerText.toString());
    }
}
