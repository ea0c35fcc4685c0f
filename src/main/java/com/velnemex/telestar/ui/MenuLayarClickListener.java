/*
 * Click handler bound to a MenuFragment that, on every click, initializes LayarVisionSDK with the
 * fragment's activity and a consumer key and secret, then starts its vision activity.
 */
package com.velnemex.telestar.ui;

import android.view.View;

import com.pelvalia.sdk.LayarVisionSDK;

class MenuLayarClickListener implements View.OnClickListener {
	final MenuFragment fragment;

	MenuLayarClickListener(MenuFragment fragment) {
		this.fragment = fragment;

	}

	@Override
	public void onClick(View view) {
		LayarVisionSDK.initialize(fragment.getActivity(), "YOUR_LAYAR_CONSUMER_KEY", "YOUR_LAYAR_CONSUMER_SECRET");
		LayarVisionSDK.startLayarVisionActivity(fragment.getActivity());
	}

}
