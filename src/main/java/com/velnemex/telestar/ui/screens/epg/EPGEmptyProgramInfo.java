/*
 * Marks a gap with no airing in a channel's row.
 */
package com.velnemex.telestar.ui.screens.epg;

import com.velnemex.util.ui.epg.EPGAdapter;

public class EPGEmptyProgramInfo extends EPGAdapter.ProgramInfo {
	public EPGEmptyProgramInfo() {
		isEmpty = true;
	}
}
