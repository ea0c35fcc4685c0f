/*
 * A grid entry that carries the airing shown in a cell.
 */
package com.velnemex.telestar.ui.screens.epg;

import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.util.ui.epg.EPGAdapter;

public class EPGProgramInfo extends EPGAdapter.ProgramInfo {
	TVProgramAiring airing;
}
