/*
 * Runs two self-rescheduling upload loops on one Handler, one for stored ad events and one for ad
 * requests. onCreate marks the service as running in MNGSharedPreferences, registers the local
 * receiver and schedules both loops from the stored intervals. Each run uploads, re-reads its
 * interval and posts itself again. A broadcast replaces the pending run of one loop with a new
 * delay. schedule stops the service once both stored intervals are zero or less, and onDestroy
 * clears the posts, the receiver and the running flag.
 */
package com.soltebex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.soltebex.global.MNGConstants;
import com.soltebex.util.MNGEventAnalyticsManager;
import com.soltebex.util.MNGRequestAnalyticsManager;
import com.soltebex.util.MNGSharedPreferences;

/**
 * Uploads the stored ad requests and ad events at the intervals (seconds) the dispatcher gave,
 * read again after each upload; a local broadcast "mng_local_msg" brings a new interval at once.
 * Stops when neither kind has an interval left.
 */
public class MNGAnalyticsService extends Service {

    /**
     * Created while the service is built on the main thread, so both loops and the receiver's
     * reschedules run there one at a time.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mSendEvents = new Runnable() {
        public void run() {
            MNGEventAnalyticsManager.getInstance().sendAdEventsFromThread(MNGAnalyticsService.this);
            // The interval is read again after every upload, so a value the dispatcher changed
            // takes effect on the next round. A value of 0 or less ends this loop.
            schedule(this, new MNGSharedPreferences(MNGAnalyticsService.this).getTrackingEventsInterval());
        }
    };

    private final Runnable mSendRequests = new Runnable() {
        public void run() {
            MNGRequestAnalyticsManager.getInstance().sendAdRequestsFromThread(MNGAnalyticsService.this);
            schedule(this, new MNGSharedPreferences(MNGAnalyticsService.this).getTrackingRequestsInterval());
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is -1 when the broadcast carries no time. Because the pending run was already
            // removed, schedule then does not repost it and the loop stops.
            long time = intent.getLongExtra(MNGConstants.Tracking.MNG_LOCAL_BRODCAST_MSG_TIME, -1);
            // Any message other than the event one is taken as a change to the request interval.
            if (MNGConstants.Tracking.MNG_LOCAL_BRODCAST_EVENT.equals(intent.getStringExtra(MNGConstants.Tracking.MNG_LOCAL_BRODCAST_MSG))) {
                mHandler.removeCallbacks(mSendEvents);
                schedule(mSendEvents, time);
            } else {
                mHandler.removeCallbacks(mSendRequests);
                schedule(mSendRequests, time);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MNGSharedPreferences preferences = new MNGSharedPreferences(this);
        preferences.setMNGServiceRuning(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(MNGConstants.Tracking.MNG_LOCAL_BRODCAST));
        schedule(mSendEvents, preferences.getTrackingEventsInterval());
        schedule(mSendRequests, preferences.getTrackingRequestsInterval());
    }

    /**
     * Converts seconds to milliseconds, so 30 gives a post 30000 ms later. A non-positive interval
     * drops only this loop unless the stored values show both loops disabled, in which case the
     * whole service stops.
     */
    private void schedule(Runnable send, long intervalSeconds) {
        if (intervalSeconds > 0)
            mHandler.postDelayed(send, intervalSeconds * 1000);
        else if (new MNGSharedPreferences(this).getTrackingEventsInterval() <= 0
                && new MNGSharedPreferences(this).getTrackingRequestsInterval() <= 0)
            stopSelf();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending post of both runnables, so no upload fires after the
        // service is gone.
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        new MNGSharedPreferences(this).setMNGServiceRuning(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
