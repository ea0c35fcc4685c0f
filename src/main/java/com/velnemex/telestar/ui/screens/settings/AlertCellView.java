/*
 * Wraps a program cell and a close button in a frame, forming one entry in the alerts list; the
 * owner supplies the airing and the close action.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.ProgramCellView;

import java.util.EnumSet;

public class AlertCellView extends FrameLayout {

	private ProgramCellView mProgramCellView;
	
	public AlertCellView(Context context) {
		super(context);
		
		inflate(context, R.layout.view_settings_cell_alert_cell, this);
		
		// The program cell is built in code and added to the inflated root frame, filling it, with
		// options asking the footer to show the type and the channel and time.
		mProgramCellView = ProgramCellView.createInstance(context, false,
				EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE
						, ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME));
		FrameLayout frameLayoutRoot = (FrameLayout)findViewById(R.id.frameLayoutRoot);
		frameLayoutRoot.addView(mProgramCellView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setProgramAiring(TVProgramAiring airing) {
		mProgramCellView.setProgramAiring(airing);
	}
	
	public void setOnCloseClickListener(View.OnClickListener listener) {
		ImageButton buttonClose = (ImageButton)findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(listener);
	}
	
	
}
