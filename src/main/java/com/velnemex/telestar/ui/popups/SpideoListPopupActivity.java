/*
 * Shows a popup listing Spideo airings that arrive in the intent, bound through
 * SpideoArrayAdapter. A null or empty list hides the ListView and shows a "no program" panel
 * instead. Tapping a row opens ProgramDetailsPopupActivity with that airing as it is, with no
 * further lookup. The close image finishes the activity, and onResume reports the screen to the
 * analytics agent.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

public class SpideoListPopupActivity extends PopupActivity {
	private static final String TAG = "SpideoListPopupActivity";
	/**
	 * The title key is the same "extraTitle" string that RediffusionsPopupActivity uses.
	 */
	public final static String EXTRA_PROGRAM_TITLE = "extraTitle";
	public final static String EXTRA_PROGRAM_SPIDEO = "extraListSpideo";
	private ProgressBar mLoadingView;
	List<TVProgramAiring> listProgramSpideo;
	TextView titleSpideoScreen;
	TextView titleSpideoList;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_spideo);
		super.onCreate(savedInstanceState);

		mLoadingView = (ProgressBar) this.findViewById(R.id.progressBar);
		mLoadingView.setVisibility(View.VISIBLE);
		// The cast is unchecked. A missing extra leaves the list null, which the check below sends
		// to the "no program" branch.
		listProgramSpideo = (List<TVProgramAiring>) getIntent().getSerializableExtra(
				EXTRA_PROGRAM_SPIDEO);

		titleSpideoScreen = ((TextView) findViewById(R.id.titleSpideoScreen));
		titleSpideoList = ((TextView) findViewById(R.id.titleSpideoList));

		FontManager.getInstance().setFont(this, R.id.titleSpideoList, 3);
		String title = getIntent().getStringExtra(EXTRA_PROGRAM_TITLE);
		// The title extra is required, because a missing one makes toUpperCase throw a
		// NullPointerException.
		titleSpideoScreen.setText(title.toUpperCase());
		FontManager.getInstance().setFont(this, R.id.titleSpideoScreen, 3);

		lv = (ListView) findViewById(R.id.spideoList);
		LinearLayout noProgramInfo = (LinearLayout) findViewById(R.id.imageNoProgram);
		
		// Both null and empty lists fall to the else branch, so the adapter is only ever built
		// with at least one airing.
		if(listProgramSpideo != null && listProgramSpideo.size() > 0){
			lv.setVisibility(View.VISIBLE);
			noProgramInfo.setVisibility(View.GONE);
			SpideoArrayAdapter adapter = new SpideoArrayAdapter(this, listProgramSpideo);
			// Both branches hide the spinner, because the data is already in memory.
			mLoadingView.setVisibility(View.INVISIBLE);
			lv.setAdapter(adapter);
			lv.setVerticalFadingEdgeEnabled(true);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The airing in the list is complete, so it is forwarded directly under the
					// "extraProgramAiring" key.
					TVProgramAiring programs  = listProgramSpideo.get(position);
					// A null entry in the list makes the tap do nothing.
					if(programs != null){
						Intent intent = new Intent(SpideoListPopupActivity.this, ProgramDetailsPopupActivity.class);
						intent.putExtra("extraProgramAiring", programs);
						startActivity(intent);
					}
				}
			});
		}
		else {
			lv.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.INVISIBLE);
			noProgramInfo.setVisibility(View.VISIBLE);
			TextView textNoProgram = (TextView) findViewById(R.id.txtNoProgram);
			// Only the font of the "no program" text is set here, while its text comes from the
			// layout.
			FontManager.getInstance().setFont(this, R.id.txtNoProgram, 3);
		}
		
		ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "imageButtonClose clicked");
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the activity resumes, it is reported to CapptainAgent under the name in
		// R.string.popup_spideo.
		CapptainAgent.getInstance(this).startActivity(this,
				getResources().getString(R.string.popup_spideo), null);
	}
}
