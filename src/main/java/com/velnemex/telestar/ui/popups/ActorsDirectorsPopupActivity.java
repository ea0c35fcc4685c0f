/*
 * Popup that lists the actor and director names passed in the launching intent under EXTRA_ACTORS,
 * with the program title from EXTRA_PROGRAM_TITLE shown above them in upper case. Tapping a name
 * sends a castings event carrying that name to the CapptainAgent and then starts a search for it
 * through MainActivity.startSearch. The close image finishes the activity, and each resume reports
 * the popup screen to the same agent.
 */
package com.velnemex.telestar.ui.popups;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

public class ActorsDirectorsPopupActivity extends PopupActivity{
	
	public static final String EXTRA_ACTORS = "extraActors";
	public static final String EXTRA_PROGRAM_TITLE = "extraTitle";
	private ProgressBar mLoadingView;
	/**
	 * Holds the names read from the intent. The click handler indexes this list by row position,
	 * so it must be the same list the adapter displays.
	 */
	private List<String> data;
	TextView titleActorsScreen;
	TextView titleActorsList;
	private static final String TAG = "ActorsDirectorsPopupActivity";

	
	@Override
	protected void onCreate(Bundle savedInstanceState){

		//layout
		setContentView(R.layout.activity_actors_directors);
		super.onCreate(savedInstanceState);	

		//progress bar view
		mLoadingView = (ProgressBar)findViewById(R.id.progressBar);    	
		// The bar is shown and then hidden within this same onCreate, because the names come
		// straight from the intent and nothing loads in the background.
		mLoadingView.setVisibility(View.VISIBLE);

		//Title views
		titleActorsScreen = (TextView)findViewById(R.id.titleActorsScreen);
		titleActorsList = (TextView)findViewById(R.id.titleActorsList);
		FontManager.getInstance().setFont(ActorsDirectorsPopupActivity.this, R.id.titleActorsList, 3);
		FontManager.getInstance().setFont(ActorsDirectorsPopupActivity.this, R.id.titleActorsScreen, 3);

		//get Actors list from Intent
		data = ActorsDirectorsPopupActivity.this.getIntent().getStringArrayListExtra(EXTRA_ACTORS);


		//get program title
		String title = ActorsDirectorsPopupActivity.this.getIntent().getStringExtra(EXTRA_PROGRAM_TITLE);
		// The intent must carry EXTRA_PROGRAM_TITLE, since toUpperCase is called on it with no
		// null check.
		titleActorsScreen.setText(title.toUpperCase());

		//adaptater 
		ActorsArrayAdapter adapter = new ActorsArrayAdapter(this, data);

		//actors list view
		final ListView lv = (ListView)findViewById(R.id.actorsList);

		//hide progress
		mLoadingView.setVisibility(View.INVISIBLE);

		//set the adapter
		lv.setAdapter(adapter);

		//fixe the display of the scroolbar
		lv.setVerticalFadingEdgeEnabled(true);

		//action clic
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Bundle evtProperties = new Bundle();
				// The tapped name goes under the acteur_realisateur key. For example, tapping
				// position 2 of [A, B, C] sends C and then starts a search for C.
				evtProperties.putString(
						"acteur_realisateur",data.get(position));
				CapptainAgent capptainAgentInstance = CapptainAgent.getInstance(ActorsDirectorsPopupActivity.this);
				String eventCastings = ActorsDirectorsPopupActivity.this.getResources().getString(R.string.event_castings);
				capptainAgentInstance.sendEvent(eventCastings, evtProperties);	
				MainActivity.startSearch(data.get(position), ActorsDirectorsPopupActivity.this);	
			}

		});

		//close button
		ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "imageButtonClose clicked");		
				ActorsDirectorsPopupActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		  // activity started
		CapptainAgent capptainAgentInstance = CapptainAgent.getInstance(this);
		  String popupCastings = getResources().getString(R.string.popup_castings);
		  // Runs on every resume, including the return from a search started here, and reports the
		  // screen under the popup_castings name.
		  capptainAgentInstance.startActivity(this,popupCastings,null);
	}
}
