/*
 * Shows a popup listing the broadcasts of one program, which arrive in the intent, and hands each
 * row to RediffusionArrayAdapter together with a single shared runtime. Tapping a row turns that
 * broadcast's channel id and start time into a full airing through
 * TVProgramAiring.airingForChannel. A progress bar shows while the lookup runs, and
 * ProgramDetailsPopupActivity opens with the result. The close image finishes the activity, and
 * onResume reports the screen to the analytics agent.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

public class RediffusionsPopupActivity extends PopupActivity {
	private static final String TAG = "RediffusionsPopupActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rediffusion);
		super.onCreate(savedInstanceState);
		
		mLoadingView = (ProgressBar) this.findViewById(R.id.progressBar);
		mLoadingView.setVisibility(View.VISIBLE);
		
		// The cast is unchecked. The adapter and the click handler share this list, and the
		// handler reads it by row position.
		mData = (List<TVProgram.TVBroadcast>) getIntent().getSerializableExtra(EXTRA_PROGRAM_REDIFFUSION);
		// Without the extra, the runtime is 0.
		runtime = getIntent().getLongExtra(EXTRA_PROGRAM_RUNTIME, 0);
		titleRedifScreen = ((TextView) findViewById(R.id.titleRediffusionScreen));
		titleRedifsList = ((TextView) findViewById(R.id.titleRediffusionList));
		
		String title = getIntent().getStringExtra(EXTRA_PROGRAM_TITLE);
		// The title extra is required, because a missing one makes toUpperCase throw a
		// NullPointerException.
		titleRedifScreen.setText(title.toUpperCase());

		FontManager.getInstance().setFont(this, R.id.titleRediffusionList, 3);
		FontManager.getInstance().setFont(this, R.id.titleRediffusionScreen, 3);
		
		ListView lv = (ListView) findViewById(R.id.RediffusionList);
		
		RediffusionArrayAdapter adapter = new RediffusionArrayAdapter(this, mData, runtime);
		// The spinner is hidden as soon as the adapter exists, because the rows come from data
		// already in memory.
		mLoadingView.setVisibility(View.INVISIBLE);
		lv.setAdapter(adapter);
		lv.setVerticalFadingEdgeEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The spinner shows again for the time the airing lookup takes.
				mLoadingView.setVisibility(View.VISIBLE);
				// The row's channelId is resolved through the currently active lineup, and it is
				// passed with the row's start time to find the matching airing.
				TVProgramAiring.airingForChannel(TVChannelLineup.activeInstance().channelForId(mData.get(position).channelId), mData.get(position).start, new Callbacks.AiringCallback() {
					@Override
					public void run(TVProgramAiring airing) {
						// A null airing opens nothing, but the spinner below is still hidden.
						if(airing != null){
							Intent intent = new Intent(RediffusionsPopupActivity.this, ProgramDetailsPopupActivity.class);
							intent.putExtra("extraProgramAiring", airing);
							startActivity(intent);
						}
						// Posting through runOnUiThread makes the visibility change run on the UI
						// thread, whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mLoadingView.setVisibility(View.GONE);
							}
						});
					}
				});
			}
		});
		
		ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "imageButtonClose clicked");
				finish();
			}
		});
	}
	
	/**
	 * The intent keys callers must use. The "extraTitle" string is the same one
	 * SpideoListPopupActivity uses for its title.
	 */
	public final static String EXTRA_PROGRAM_TITLE = "extraTitle";
	public final static String EXTRA_PROGRAM_RUNTIME = "extraListRuntime";
	public final static String EXTRA_PROGRAM_REDIFFUSION = "extraListRediffusion";
	
	private long runtime;
	private ProgressBar mLoadingView;
	private List<TVProgram.TVBroadcast> mData;
	TextView titleRedifScreen; 
	TextView titleRedifsList;
	@Override
	public void onResume() {
		super.onResume();
		// Each time the activity resumes, it is reported to CapptainAgent under the name in
		// R.string.popup_rediffusion.
		CapptainAgent.getInstance(this).startActivity(this,
				getResources().getString(R.string.popup_rediffusion), null);
	}

}
