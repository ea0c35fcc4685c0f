package com.velnemex.telestar.util;

import com.velnemex.telestar.model.TVProgramAiring;

import java.util.List;

/**
 * A recorder that records airings, e.g. the box of the user's operator.
 */
public interface PVRHelper {

	interface PVRHelperListener {
		void onCompletion(boolean success);
	}

	/** Deltas in seconds, added to the airing's start and end. */
	void registerProgramAiring(TVProgramAiring programAiring, long startDelta, long endDelta, PVRHelperListener listener);

	void cancelProgramAiring(TVProgramAiring programAiring, PVRHelperListener listener);

	boolean supportsRecurrence();

	List<String> getRecurrenceOptions();
}
