package com.velnemex.util.ui.epg.twlv;

import android.content.Context;
import android.util.AttributeSet;

/** A TwoWayAbsListView whose items run from left to right (the EPG's hour ruler). */
public class HorizontalListView extends TwoWayAbsListView {

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}
}
