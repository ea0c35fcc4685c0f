/*
 * Loads TV airings for the active channel lineup on AsyncTask background threads and hands the
 * results to the listeners registered on the single shared instance. Section numbers pick the
 * task: 0 is now, 1 is next, 2 is tonight's prime time, 3 is late night, and 4 to 9 are prime time
 * on later days. Each section task reports one airing per channel, tagged with its section number.
 * A flag per section blocks a second load of that section until the first load's callback has
 * reported and cleared it. Period loads skip these flags and send full per-channel lists to the
 * separate period listener.
 */
package com.velnemex.telestar.service;

import android.os.AsyncTask;
import android.util.Log;

import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataRetriever implements Singleton {

	/**
	 * Created lazily by getDtInstance and reused after that; the constructor is private, so this
	 * is the only way to get an instance.
	 */
	private static DataRetriever dtInstance;

	private dataRetrieverListener myListener;
	private dataRetrieverPeriodListener myPeriodListener;

	/**
	 * One in-progress flag per section, indexed by section number; Java starts them all false. Any
	 * section outside 0 to 9 throws ArrayIndexOutOfBoundsException at the first lookup.
	 */
	private boolean[] isActive = new boolean[10];
	private boolean isActivePeriod;

	private static final String TAG = "DataRetriever";

	/**
	 * Gets the section number that was requested plus at most one airing per channel; channels
	 * with no suitable airing are left out of the map.
	 */
	public interface dataRetrieverListener {

		public void dataRetieved(int section, Map<TVChannel, TVProgramAiring> airings);

	}

	/**
	 * Gets every airing in the requested window, grouped by channel, with no filtering.
	 */
	public interface dataRetrieverPeriodListener {

		public void dataRetieved(Map<TVChannel, List<TVProgramAiring>> allAirings);

	}

	private DataRetriever() {

		for (boolean activeElement : isActive) {
			activeElement = false;
		}
		isActivePeriod = false;
	}

	/**
	 * The first call builds the instance; every later call returns that same object, so listeners
	 * set through one reference are seen by all callers.
	 */
	public static DataRetriever getDtInstance() {

		if (dtInstance == null) {
			dtInstance = new DataRetriever();
		}

		return dtInstance;
	}

	/**
	 * Only one section listener is held; setting a new one replaces the old, and a load already
	 * running reports to whichever listener is set when its callback fires.
	 */
	public void setMyListener(dataRetrieverListener myListener) {
		this.myListener = myListener;
	}

	/**
	 * This overload stores the period listener, leaving the section listener untouched.
	 */
	public void setMyListener(dataRetrieverPeriodListener myListener) {
		this.myPeriodListener = myListener;
	}

	// Retrieve the programs for the current time + for predefined hours
	public synchronized void loadAiringForPredefinedHours(int mCurrentSection) {

		Log.i(TAG, "Start loading..." + mCurrentSection);

		// The method is synchronized, so two callers cannot both find the flag false and start the
		// same section twice. A repeat request while a load is running is ignored, not queued.
		if (isActive[mCurrentSection] == false) {

			isActive[mCurrentSection] = true;

			switch (mCurrentSection) {
			case 0:
				DataNowAsyncTask taskNow = new DataNowAsyncTask();
				taskNow.execute();
				break;
			case 1:
				DataNextAsyncTask taskNext = new DataNextAsyncTask();
				taskNext.execute();
				break;
			case 2:
				DataTonightAsyncTask taskTonight = new DataTonightAsyncTask();
				taskTonight.execute();
				break;
			case 3:
				DataLateAsyncTask taskLast = new DataLateAsyncTask();
				taskLast.execute();
				break;
			// Every section from 4 up is passed on as the task parameter, so the task can work out
			// how many days ahead to look.
			default:
				DataFutureAsyncTask taskFuture = new DataFutureAsyncTask();
				taskFuture.execute(mCurrentSection);
				break;
			}
		}
	}

	// Retrieve the airings of the previous day
	public void loadAiringsForPast() {

		// If the start of today is T, the window runs from T - 86400 to T, which is the whole
		// previous day.
		long endTime = TimeHelper.startOfDay(TimeHelper.now());
		long startTime = endTime - 24 * 3600;
		loadAiringForPeriods(startTime, endTime);
	}

	/*
	 * Load all the airings between specific times: startTime and endTime
	 * Callbacks are made to the period listener
	 */
	public void loadAiringForPeriods(final long startTime, final long endTime) {

		Log.i(TAG, "Start loading...");

		// No in-progress flag applies here, so overlapping period requests all run and each
		// reports separately.
		DataPeriodAsyncTask taskPeriod = new DataPeriodAsyncTask();
		taskPeriod.execute(startTime, endTime);
	}

	// Retrieve the airings for a specific period, not for the predefined hours
	private class DataPeriodAsyncTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			// Any other parameter count does nothing, and no callback reaches the period listener.
			if (params.length == 2) {

				long startTime = params[0];
				long endTime = params[1];

				TVChannelLineup lineup = TVChannelLineup.activeInstance();
				TVProgramAiring.airingsForChannelLineup(lineup, startTime,
						endTime,
						new Callbacks.AiringsForChannelCallback() {

							@Override
							public void run(
									Map<TVChannel, List<TVProgramAiring>> allAirings) {

								if (myPeriodListener != null) {
									myPeriodListener.dataRetieved(allAirings);
								}

							}
						});
			}
			return null;
		}
	}

	/*
	 * Retrieve the primetime program for a future day, (section - 3) days
	 * after the current date
	 */
	private class DataFutureAsyncTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			final int mCurrentSection = params[0];

			isActive[mCurrentSection] = true;

			TVChannelLineup lineup = TVChannelLineup.activeInstance();

			// The window runs from 17 hours after the start of the target day to one second before
			// the next day starts. For section 5 the offset is (5 - 3) = 2 days, so it covers the
			// evening two days from today.
			final long startTime = TimeHelper
					.startOfDay(TimeHelper.now())
					+ 17 * 3600
					+ (mCurrentSection - 3) * TimeHelper.DurationOfADay;
			final long endTime = TimeHelper.startOfDay(TimeHelper.now())
					+ 24 * 3600 - 1 + (mCurrentSection - 3)
					* TimeHelper.DurationOfADay;
			// Shifted by the same day offset as the window, so the fallback test uses that day's
			// prime-time moment.
			final long tonight = TimeHelper.tonight()
					+ (mCurrentSection - 3) * TimeHelper.DurationOfADay;

			Log.i(TAG, "Loading future airings..." + lineup + " for "
					+ mCurrentSection);

			TVProgramAiring.airingsForChannelLineup(lineup, startTime, endTime,
					new Callbacks.AiringsForChannelCallback() {

						@Override
						public void run(
								Map<TVChannel, List<TVProgramAiring>> allAirings) {

							Map<TVChannel, TVProgramAiring> primeAirings = new HashMap<TVChannel, TVProgramAiring>();

							for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : allAirings.entrySet()) {
								TVChannel channel = entry.getKey();
								List<TVProgramAiring> airings = entry.getValue();

								TVProgramAiring primeAiring = null;
								TVProgramAiring fakePrimeAiring = null;

								// Each loop overwrites, so the last PrimeTime airing in the list
								// wins, and so does the last airing that covers the prime-time
								// moment.
								for (TVProgramAiring airing : airings) {

									if (airing.dayparting == TVProgramAiring.Dayparting.PrimeTime) {
										primeAiring = airing;
									}
									// Half-open interval test. With start 1000 and runtime 3600, a
									// tonight value of 2000 falls inside; a value of 4600 does
									// not.
									if (airing.start <= tonight
											&& tonight < airing.start
													+ airing.runtime) {
										fakePrimeAiring = airing;
									}
								}
								// A real PrimeTime airing always beats the fallback; a channel
								// with neither is left out of the map.
								if (primeAiring != null) {

									primeAirings.put(channel, primeAiring);

								} else if (fakePrimeAiring != null) {

									primeAirings.put(channel, fakePrimeAiring);
								}
							}
							if (myListener != null) {
								myListener.dataRetieved(mCurrentSection,
										primeAirings);
							}
							// The flag is cleared only here, after the listener has been told, so
							// the section stays blocked until results arrive.
							isActive[mCurrentSection] = false;

							Log.i(TAG, "future airings loaded " + mCurrentSection);

						}
					});

			return null;
		}
	}

	/*
	 * Retrieve the late night program for the current day
	 */
	private class DataLateAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			isActive[3] = true;

			TVChannelLineup lineup = TVChannelLineup.activeInstance();

			Log.i(TAG, "Loading late airings..." + lineup);

			// Same evening window as tonight's load: from 17 hours after the start of today to one
			// second before the next day.
			final long startTime = TimeHelper.startOfDay(TimeHelper.now())
					+ 17 * 3600;
			final long endTime = TimeHelper.startOfDay(TimeHelper.now())
					+ 24 * 3600 - 1;
			final long tonight = TimeHelper.tonight();

			TVProgramAiring.airingsForChannelLineup(lineup, startTime, endTime,
					new Callbacks.AiringsForChannelCallback() {

						@Override
						public void run(
								Map<TVChannel, List<TVProgramAiring>> allAirings) {

							Map<TVChannel, TVProgramAiring> lateNightAirings = new HashMap<TVChannel, TVProgramAiring>();

							for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : allAirings.entrySet()) {
								TVChannel channel = entry.getKey();
								List<TVProgramAiring> airings = entry.getValue();

								TVProgramAiring lateNightAiring = null;
								TVProgramAiring fakeLateNightAiring = null;

								// The last LateNight airing in the list is kept, since each match
								// overwrites the previous one.
								for (TVProgramAiring airing : airings) {

									if (airing.dayparting == TVProgramAiring.Dayparting.LateNight) {
										lateNightAiring = airing;
									}
									// Set only while still null, so the fallback is the first
									// airing of the window, not the last.
									if (fakeLateNightAiring == null) {
										fakeLateNightAiring = airing;
									}
								}

								if (fakeLateNightAiring == null) {
									// No airing picked yet, fall back to the
									// last airing of the list

									fakeLateNightAiring = airings.get((airings
											.size() - 1));
								}
								// A LateNight airing beats the first-airing fallback for the same
								// channel.
								if (lateNightAiring != null) {

									lateNightAirings.put(channel,
											lateNightAiring);

								} else if (fakeLateNightAiring != null) {

									lateNightAirings.put(channel,
											fakeLateNightAiring);
								}
							}

							if (myListener != null) {
								myListener.dataRetieved(3, lateNightAirings);
							}
							// Cleared after reporting, which lets a new late-night request start.
							isActive[3] = false;

							Log.i(TAG, "late airings loaded");

						}
					});

			return null;
		}
	}

	/*
	 * Retrieve the primetime program for tonight
	 */
	private class DataTonightAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			isActive[2] = true;

			TVChannelLineup lineup = TVChannelLineup.activeInstance();

			Log.i(TAG, "Loading tonight airings..." + lineup);

			final long startTime = TimeHelper.startOfDay(TimeHelper.now())
					+ 17 * 3600;
			final long endTime = TimeHelper.startOfDay(TimeHelper.now())
					+ 24 * 3600 - 1;
			final long tonight = TimeHelper.tonight();

			TVProgramAiring.airingsForChannelLineup(lineup, startTime, endTime,
					new Callbacks.AiringsForChannelCallback() {

						@Override
						public void run(
								Map<TVChannel, List<TVProgramAiring>> allAirings) {

							Map<TVChannel, TVProgramAiring> primeAirings = new HashMap<TVChannel, TVProgramAiring>();

							for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : allAirings.entrySet()) {
								TVChannel channel = entry.getKey();
								List<TVProgramAiring> airings = entry.getValue();

								TVProgramAiring primeAiring = null;
								TVProgramAiring fakePrimeAiring = null;

								for (TVProgramAiring airing : airings) {

									if (airing.dayparting == TVProgramAiring.Dayparting.PrimeTime) {
										primeAiring = airing;
									}
									if (airing.start <= tonight
											&& tonight < airing.start
													+ airing.runtime) {
										fakePrimeAiring = airing;
									}
								}
								if (primeAiring != null) {

									primeAirings.put(channel, primeAiring);

								} else if (fakePrimeAiring != null) {

									primeAirings.put(channel, fakePrimeAiring);
								}
							}
							if (myListener != null) {
								myListener.dataRetieved(2, primeAirings);
							}
							isActive[2] = false;

							Log.i(TAG, "tonight airings loaded");

						}
					});

			return null;
		}

	}

	// Retrieve the next airing programs
	private class DataNextAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			isActive[1] = true;
			TVChannelLineup lineup = TVChannelLineup.activeInstance();

			Log.i(TAG, "Loading next airings..." + lineup);

			// The current time is passed in seconds. The lineup call already returns one airing
			// per channel, so the map is passed on unchanged.
			TVProgramAiring.nextAiringForChannelLineup(lineup,
					System.currentTimeMillis() / 1000,
					new Callbacks.AiringForChannelCallback() {

						@Override
						public void run(
								Map<TVChannel, TVProgramAiring> softlineups) {

							if (myListener != null) {
								myListener.dataRetieved(1, softlineups);
							}
							isActive[1] = false;

							Log.i(TAG, "Next airings loaded");

						}
					});

			return null;
		}

	}

	// Retrieve the airing programs for the current time
	private class DataNowAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			isActive[0] = true;
			TVChannelLineup lineup = TVChannelLineup.activeInstance();

			Log.i(TAG, "Loading now airings..." + lineup);

			// This overload takes a single time in seconds plus a one-airing-per-channel callback,
			// so no picking is done here.
			TVProgramAiring.airingsForChannelLineup(lineup,
					System.currentTimeMillis() / 1000,
					new Callbacks.AiringForChannelCallback() {

						@Override
						public void run(
								Map<TVChannel, TVProgramAiring> softlineups) {

							if (myListener != null) {
								myListener.dataRetieved(0, softlineups);
							}
							isActive[0] = false;
							Log.i(TAG, "Now airings loaded");
						}
					});

			return null;
		}

	}

	/**
	 * Dropping both listeners makes any callback that arrives later skip reporting, because each
	 * one checks for null. The in-progress flags are still cleared as usual.
	 */
	public void clear() {
		myListener = null;
		myPeriodListener = null;
	}

}
