package com.velnemex.telestar.util;

import java.util.Calendar;

/**
 * Times in seconds since the epoch; days follow the device's time zone.
 */
public class TimeHelper {

	public static final long DurationOfADay = 24 * 3600;

	/** Start of prime time, after the day's start. */
	private static final long PRIME_TIME = 20 * 3600 + 50 * 60;

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Local midnight of the day holding t. */
	public static long startOfDay(long t) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(t * 1000);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	/** Last second of the day holding t. */
	public static long endOfDay(long t) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startOfDay(t) * 1000);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis() / 1000 - 1;
	}

	/** Today's prime-time start. */
	public static long tonight() {
		return startOfDay(now()) + PRIME_TIME;
	}
}
