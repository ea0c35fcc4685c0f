/*
 * Click handler that opens settings for a MenuFragment's host: when the activity implements
 * ApplicationActionResponder, it ends the zapping job, sends the settings menu event and calls
 * showSettings with section -1, the same steps as the settings button in MenuFragment.
 */
package com.velnemex.telestar.ui;

import android.view.View;

import com.velnemex.telestar.R;
import com.ubikod.capptain.android.sdk.CapptainAgent;

class MenuSettingsClickListener implements View.OnClickListener {
	final MenuFragment fragment;

	MenuSettingsClickListener(MenuFragment fragment) {
		this.fragment = fragment;

	}

	@Override
	public void onClick(View view) {
		if (fragment.getActivity() instanceof ApplicationActionResponder) {
			CapptainAgent.getInstance(fragment.getActivity()).endJob(fragment.getResources().getString(R.string.job_zapping));
			CapptainAgent.getInstance(fragment.getActivity()).sendEvent(fragment.getResources().getString(R.string.event_menu_settings), null);
			ApplicationActionResponder actionResponder = (ApplicationActionResponder) fragment.getActivity();
			actionResponder.showSettings(-1);
		}
	}

}
