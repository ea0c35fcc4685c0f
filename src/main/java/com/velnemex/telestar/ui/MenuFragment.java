/*
 * Builds the main menu panel: it inflates the menu layout, applies FontManager style 2 to each
 * control, and wires a search field and a set of optional buttons to the hosting activity. Every
 * action reaches the activity only when it implements ApplicationActionResponder; otherwise a tap
 * does nothing. Several actions also report to CapptainAgent, usually ending the zapping job and
 * sending a per-button event before the responder changes screen. The selection, buzz and
 * all-types buttons change screen without any analytics call.
 */
package com.velnemex.telestar.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.ui.core.FontManager;
import com.ubikod.capptain.android.sdk.CapptainAgent;

/**
 * Holds no state of its own; each onCreateView call builds new widgets and new listeners, so a
 * recreated view never shares listeners with an old one.
 */
public class MenuFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// inflate layout
		final View v = inflater.inflate(R.layout.fragment_menu, container, false);

		// init search keyword usage
		final EditText editSearch = (EditText) v.findViewById(R.id.editTextSearch);
		// Unlike the buttons below, the search field is used without a null check, so
		// fragment_menu must define editTextSearch.
		FontManager.getInstance().setFont(editSearch, 2);
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action with at least three characters starts a
				// search: pressing search after typing "ab" returns false and leaves the event to
				// the editor's default handling, while "abc" runs the search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && editSearch.length() >= 3) {
					if (getActivity() instanceof ApplicationActionResponder) {
						Bundle extraValue = new Bundle();
						// The query is sent to analytics under the key titrerecherche, and the
						// zapping job is ended, before the responder runs the search.
						extraValue.putString("titrerecherche", editSearch.getText().toString());
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_search), extraValue);
						CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));

						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.search(editSearch.getText().toString());

						// The soft keyboard is closed only after the search is handed off;
						// hideSoftInputFromWindow needs the field's window token to find the input
						// session to close.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

					}
					// The search action counts as handled even when the host is not a responder,
					// so a qualifying query never falls through to the editor's default action.
					return true;
				}
				return false;
			}
		});

		// hide search when it is disabled
		if (!TVAppConfig.getInstance().hasSearchEnabled()) {
			// INVISIBLE rather than GONE keeps the field's space in the layout, so the controls
			// around it keep their positions when search is disabled.
			editSearch.setVisibility(View.INVISIBLE);
		}

		// init button 'NOW ON TV'
		Button buttonNowOnTV = (Button) v.findViewById(R.id.buttonNowOnTV);
		// Each button is optional: a layout that omits it simply gets no listener, and the same
		// pattern repeats for every button below.
		if (buttonNowOnTV != null) {
			FontManager.getInstance().setFont(buttonNowOnTV, 2);
			// init button listener
			buttonNowOnTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The host is checked at click time rather than at creation, because
					// getActivity returns null once the fragment is detached, and a null fails
					// instanceof, so late taps do nothing.
					if (getActivity() instanceof ApplicationActionResponder) {
						CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));
						// The zapping job is ended before the menu event is sent, the same order
						// used by the news, TV shows, EPG and settings buttons.
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_menu_now), null);
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
					}

				}
			});

		}

		// init button 'SELECTION'
		Button buttonSelection = (Button) v.findViewById(R.id.buttonSelection);
		if (buttonSelection != null) {
			FontManager.getInstance().setFont(buttonSelection, 2);
			// listener
			buttonSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// This button, like buzz and all-types below, changes screen without any
					// analytics call.
					if (getActivity() instanceof ApplicationActionResponder) {
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.SELECTION);
					}
				}
			});

		}

		// init button 'BUZZ'
		Button buttonBuzz = (Button) v.findViewById(R.id.buttonBuzz);
		if (buttonBuzz != null) {
			FontManager.getInstance().setFont(buttonBuzz, 2);
			buttonBuzz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.BUZZ);
					}
				}
			});
		}

		// init button 'ALL TYPES'
		Button buttonAllTypes = (Button) v.findViewById(R.id.buttonAllTypes);
		if (buttonAllTypes != null) {
			FontManager.getInstance().setFont(buttonAllTypes, 2);
			// listener
			buttonAllTypes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.ALLTYPES);
					}
				}
			});

		}

		// init button 'NEWS'
		Button buttonNews = (Button) v.findViewById(R.id.buttonNews);
		if (buttonNews != null) {
			FontManager.getInstance().setFont(buttonNews, 2);
			// listener
			buttonNews.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_menu_actu), null);
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.NEWS);
					}
				}
			});

		}

		// init button 'TV SHOWS'
		Button buttonTVShows = (Button) v.findViewById(R.id.buttonTVShows);
		if (buttonTVShows != null) {
			FontManager.getInstance().setFont(buttonTVShows, 2);
			// listener
			buttonTVShows.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_menu_series), null);
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.TVSHOWS);
					}
				}
			});

		}

		// init button 'EPG'
		Button buttonEPG = (Button) v.findViewById(R.id.buttonEPG);
		if (buttonEPG != null) {
			FontManager.getInstance().setFont(buttonEPG, 2);
			// listener
			buttonEPG.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_menu_epg), null);
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.EPG);
					}
				}
			});

		}

		// init button 'CatchUp'
		Button buttonCatchUp = (Button) v.findViewById(R.id.buttonCatchUp);
		if (buttonCatchUp != null) {
			FontManager.getInstance().setFont(buttonCatchUp, 2);
			// listener
			buttonCatchUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_menu_series), null);
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.displayScreen(ApplicationActionResponder.ScreenType.CATCHUP);
					}
				}
			});

		}

		// init button 'SETTINGS'
		Button buttonSettings = (Button) v.findViewById(R.id.buttonSettings);
		if (buttonSettings != null) {
			FontManager.getInstance().setFont(buttonSettings, 2);
			// listener
			buttonSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof ApplicationActionResponder) {
						CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));
						CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_menu_settings), null);
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						// Settings open with section -1, the same value that
						// MenuSettingsClickListener passes.
						actionResponder.showSettings(-1);
					}
				}
			});
		}

		// No reference to the view or its widgets is kept, so every listener reaches the host only
		// through getActivity at the moment it fires.
		return v;

	}
}
