/*
 * Shows a panel of remote-control buttons and turns each press into a numeric key code sent to the
 * active LG television. onCreate fills a table from button view id to key code and takes the
 * active device from ZappingHelper. onCreateView attaches one shared click listener to every child
 * of the rootButtons container. That listener looks up the pressed view's id in the table and
 * passes the code to sendLGRemoteCode, so both fields set in onCreate must exist before any click.
 */
package com.velnemex.telestar.util.zapping.tnt;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.telestar.R;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class LGRemoteFragment extends Fragment {

	private LGZappingDevice mDevice;
	/**
	 * Filled once in onCreate and only read afterwards by the click listener; each value is sent
	 * as the value element of a HandleKeyInput command.
	 */
	private Map<Integer, Integer> mKeyCodesMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mKeyCodesMap = new HashMap<Integer, Integer>();

		mKeyCodesMap.put(R.id.buttonRemotePower, 1);

		mKeyCodesMap.put(R.id.buttonRemote0, 2);
		mKeyCodesMap.put(R.id.buttonRemote1, 3);
		mKeyCodesMap.put(R.id.buttonRemote2, 4);
		mKeyCodesMap.put(R.id.buttonRemote3, 5);
		mKeyCodesMap.put(R.id.buttonRemote4, 6);
		mKeyCodesMap.put(R.id.buttonRemote5, 7);
		mKeyCodesMap.put(R.id.buttonRemote6, 8);
		mKeyCodesMap.put(R.id.buttonRemote7, 9);
		mKeyCodesMap.put(R.id.buttonRemote8, 10);
		mKeyCodesMap.put(R.id.buttonRemote9, 11);

		mKeyCodesMap.put(R.id.buttonRemoteUp, 12);
		mKeyCodesMap.put(R.id.buttonRemoteDown, 13);
		mKeyCodesMap.put(R.id.buttonRemoteLeft, 14);
		mKeyCodesMap.put(R.id.buttonRemoteRight, 15);
		mKeyCodesMap.put(R.id.buttonRemoteOK, 20);

		mKeyCodesMap.put(R.id.buttonRemoteHome, 21);
		mKeyCodesMap.put(R.id.buttonRemoteSettings, 22);
		mKeyCodesMap.put(R.id.buttonRemoteBack, 23);
		
		mKeyCodesMap.put(R.id.buttonRemoteVolUp, 24);
		mKeyCodesMap.put(R.id.buttonRemoteVolDown, 25);
		mKeyCodesMap.put(R.id.buttonRemoteMute, 26);
		mKeyCodesMap.put(R.id.buttonRemoteProgUp, 27);
		mKeyCodesMap.put(R.id.buttonRemoteProgDown, 28);
		mKeyCodesMap.put(R.id.buttonRemoteList, 50);

		mKeyCodesMap.put(R.id.buttonRemoteFav, 404);
		mKeyCodesMap.put(R.id.buttonRemoteQview, 405);
		mKeyCodesMap.put(R.id.buttonRemote3D, 400);

		mKeyCodesMap.put(R.id.buttonRemoteLive, 43);
		mKeyCodesMap.put(R.id.buttonRemoteGuide, 44);
		mKeyCodesMap.put(R.id.buttonRemoteRatio, 46);
		mKeyCodesMap.put(R.id.buttonRemoteInput, 47);
		
		mKeyCodesMap.put(R.id.buttonRemoteRed, 31);
		mKeyCodesMap.put(R.id.buttonRemoteGreen, 30);
		mKeyCodesMap.put(R.id.buttonRemoteYellow, 32);
		mKeyCodesMap.put(R.id.buttonRemoteBlue, 29);
		
		mKeyCodesMap.put(R.id.buttonRemoteStop, 35);
		mKeyCodesMap.put(R.id.buttonRemotePlay, 33);
		mKeyCodesMap.put(R.id.buttonRemotePause, 34);
		mKeyCodesMap.put(R.id.buttonRemoteRW, 37);
		mKeyCodesMap.put(R.id.buttonRemoteFW, 36);
		mKeyCodesMap.put(R.id.buttonRemoteREC, 40);

		mKeyCodesMap.put(R.id.buttonRemoteText, 51);
		mKeyCodesMap.put(R.id.buttonRemoteTextOption, 406);
		mKeyCodesMap.put(R.id.buttonRemoteQmenu, 408);
		mKeyCodesMap.put(R.id.buttonRemoteInfo, 45);
		mKeyCodesMap.put(R.id.buttonRemoteAD, 407);
		
		mKeyCodesMap.put(R.id.buttonRemoteInternet, 417);
		mKeyCodesMap.put(R.id.buttonRemoteExit, 412);
		mKeyCodesMap.put(R.id.buttonRemoteMyApps, 417);

		// Cast to LGZappingDevice because only that type has sendLGRemoteCode; an active device of
		// another type would throw ClassCastException here.
		mDevice = (LGZappingDevice)(ZappingHelper.getInstance().getActiveDevice());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_remote_lg, container, false);
		ViewGroup rootButtons = (ViewGroup)(v.findViewById(R.id.rootButtons));
		// Every direct child of rootButtons is cast to Button, so the container must hold only
		// Buttons; nested groups are not walked.
		for (int i=0; i<rootButtons.getChildCount(); i++) {
			Button button = (Button)(rootButtons.getChildAt(i));
			button.setOnClickListener(mOnRemoteButtonClickListener);
			// Each button gets its own StateListDrawable with only a pressed state, so the glow
			// drawable shows while pressed and nothing is drawn otherwise.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.lueur_on));
			button.setBackgroundDrawable(stateListDrawable);
		}
		return v;
	}

	/**
	 * One listener instance serves all buttons and tells them apart only by view id; the network
	 * send happens on a background thread inside sendLGRemoteCode.
	 */
	View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			int code = mKeyCodesMap.get(id);
			mDevice.sendLGRemoteCode(code);
		}
	};
}
