package com.velnemex.util.ui.epg.twlv;

import android.content.Context;
import android.util.AttributeSet;

/** A TwoWayAbsListView whose items stack from top to bottom (the EPG's channel column). */
public class VerticalListView extends TwoWayAbsListView {

	public VerticalListView(Context context) {
		this(context, null);
	}

	public VerticalListView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}
}
