/*
 * Shows the user's program alerts in a popup and lets them delete alerts and switch calendar sync.
 * The count starts at zero, then the helper loads the alerts for the active lineup asynchronously;
 * on the UI thread the progress bar is hidden and one removable cell per airing is added.
 * mNbAlerts is the shared count that each removal decrements and that refreshScreen turns into the
 * header message. Screen views are reported to the analytics agent at creation and on every
 * resume.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.AlertsHelper;
import com.velnemex.telestar.util.CalendarHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

public class AlertsPopupActivity extends Activity {

	/**
	 * Number of alert cells currently shown; it is only changed on the UI thread and drives the
	 * text chosen by refreshScreen.
	 */
	private int mNbAlerts;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_alerts);
		CapptainAgent.getInstance(this).startActivity(this,"alertes", null);
		// Set fonts
		FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewMessage, 2);
		FontManager.getInstance().setFont(this, R.id.textViewAgenda, 2);
				
		
		/** set popup size (dp) */
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());
		getWindow().setAttributes(wlp);
		
		
		// Shows the no-alert message while the list is still loading.
		mNbAlerts = 0;
		refreshScreen();

		AlertsHelper.getInstance().getAlerts(TVChannelLineup.activeInstance(), new Callbacks.ProgramAiringsCallback() {

			@Override
			public void run(final List<TVProgramAiring> airings) {
				
				// The callback may arrive off the main thread, and views may only be changed on
				// it, so all the work below is posted to the UI thread.
				AlertsPopupActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Bundle bun = new Bundle();
						bun.putInt("nombrealerte", airings.size());
						CapptainAgent.getInstance(AlertsPopupActivity.this).sendAppInfo(bun);
						
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						
						// Set before refreshScreen so the header matches the loaded list, e.g. 3
						// airings give the plural message with 3 filled in.
						mNbAlerts = airings.size();
						refreshScreen();
						
						for (final TVProgramAiring airing : airings) {
							
							final AlertCellView cell = new AlertCellView(AlertsPopupActivity.this);
							cell.setProgramAiring(airing);
							
							// Each cell is 320 × 180 dp, e.g. 480 × 270 px at density 1.5; the
							// third LayoutParams argument is a layout weight of 16.
							int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
							int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
							final ViewGroup vg = (ViewGroup)findViewById(R.id.layoutAlerts);
							vg.addView(cell, new LinearLayout.LayoutParams(w, h, 16));
							
							cell.setOnCloseClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									// The count, the view and the stored alert are updated
									// together so the header stays in step with the cells left on
									// screen.
									mNbAlerts --;
									vg.removeView(cell);
									AlertsHelper.getInstance().removeAlert(airing);
									Toast.makeText(AlertsPopupActivity.this, R.string.alert_removed, Toast.LENGTH_LONG).show();
									refreshScreen();
									
								}
							});
						
						}
						
					}});
				
			}});
			
		ImageView close = (ImageView)findViewById(R.id.btnClose);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final ImageButton toggle = (ImageButton)findViewById(R.id.btnActive);
		if(CalendarHelper.isSyncCalendarEnabled(this))
			toggle.setBackgroundResource(R.drawable.btn_on);
		else
			toggle.setBackgroundResource(R.drawable.btn_off);

		
		toggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle keeps no separate state flag: it compares its current drawable with
				// btn_off and treats a match as off and anything else as on.
				if (toggle.getBackground().getConstantState() == getResources().getDrawable(R.drawable.btn_off).getConstantState())
				{
					toggle.setBackgroundResource(R.drawable.btn_on);
					CalendarHelper.enableSyncCalendar(AlertsPopupActivity.this);
					// The calendar is synced only when at least one alert exists, with true when
					// enabling and false when disabling.
					if (AlertsHelper.getInstance().getAlertsCount() > 0)
						CalendarHelper.syncWithCalendar(AlertsPopupActivity.this, true);
				}
				else
				{
					toggle.setBackgroundResource(R.drawable.btn_off);
					CalendarHelper.desableSyncCalendar(AlertsPopupActivity.this);
					if (AlertsHelper.getInstance().getAlertsCount() > 0)
						CalendarHelper.syncWithCalendar(AlertsPopupActivity.this, false);
				}
				
			}
		});
	}

    @Override
    public void onResume() {
    	super.onResume();
    	// Resumes are reported under the localized screen name, while onCreate reports the fixed
    	// name given there.
    	CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_settings_alerte),null);
    }
	
	
	@SuppressWarnings("deprecation")
	private void refreshScreen() {
		
		TextView tvMessage = (TextView)findViewById(R.id.textViewMessage);
		
		// Picks one of three strings: 0 gives the no-alert text, 1 the single-alert text, and any
		// other value the plural text with the count filled in.
		switch (mNbAlerts) {
		case 0:
			tvMessage.setText(getString(R.string.settings_popup_alerts_no_alert));
			break;
		case 1:
			tvMessage.setText(getString(R.string.settings_popup_alerts_1_alert));
			break;
		default:
			tvMessage.setText(getString(R.string.settings_popup_alerts_more_alerts, mNbAlerts));
			break;
		}
		
	}
}
