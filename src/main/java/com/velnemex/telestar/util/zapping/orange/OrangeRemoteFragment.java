/*
 * Shows a remote-control screen whose buttons each send one key code to the active Orange box over
 * HTTP. onCreate fills a map from button view id to key code and takes the active device from
 * ZappingHelper. onCreateView then wires every child of the rootButtons group to one shared
 * listener, which looks up the code and sends it on a new thread.
 */
package com.velnemex.telestar.util.zapping.orange;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OrangeRemoteFragment extends Fragment {

	private OrangeZappingDevice mDevice;
	private Map<Integer, Integer> mKeyCodesMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every button under rootButtons needs an entry here, because the listener unboxes the
		// looked-up value and a missing id throws a NullPointerException on click. The digit keys
		// 0 to 9 use the same codes as sKeypadValues in OrangeZappingDevice.
		mKeyCodesMap = new HashMap<Integer, Integer>();
		mKeyCodesMap.put(R.id.buttonRemotePower, 116);
		mKeyCodesMap.put(R.id.buttonRemote0, 512);
		mKeyCodesMap.put(R.id.buttonRemote1, 513);
		mKeyCodesMap.put(R.id.buttonRemote2, 514);
		mKeyCodesMap.put(R.id.buttonRemote3, 515);
		mKeyCodesMap.put(R.id.buttonRemote4, 516);
		mKeyCodesMap.put(R.id.buttonRemote5, 517);
		mKeyCodesMap.put(R.id.buttonRemote6, 518);
		mKeyCodesMap.put(R.id.buttonRemote7, 519);
		mKeyCodesMap.put(R.id.buttonRemote8, 520);
		mKeyCodesMap.put(R.id.buttonRemote9, 521);
		mKeyCodesMap.put(R.id.buttonRemoteUp, 103);
		mKeyCodesMap.put(R.id.buttonRemoteDown, 108);
		mKeyCodesMap.put(R.id.buttonRemoteLeft, 105);
		mKeyCodesMap.put(R.id.buttonRemoteRight, 106);
		mKeyCodesMap.put(R.id.buttonRemoteOK, 352);
		mKeyCodesMap.put(R.id.buttonRemoteMenu, 139);
		mKeyCodesMap.put(R.id.buttonRemoteBack, 158);
		mKeyCodesMap.put(R.id.buttonRemoteVolUp, 115);
		mKeyCodesMap.put(R.id.buttonRemoteVolDown, 114);
		mKeyCodesMap.put(R.id.buttonRemoteProgUp, 402);
		mKeyCodesMap.put(R.id.buttonRemoteProgDown, 403);
		mKeyCodesMap.put(R.id.buttonRemoteStop, 166);
		mKeyCodesMap.put(R.id.buttonRemotePlay, 164);
		mKeyCodesMap.put(R.id.buttonRemoteRW, 168);
		mKeyCodesMap.put(R.id.buttonRemoteFW, 159);
		mKeyCodesMap.put(R.id.buttonRemoteREC, 167);

		// The cast throws ClassCastException unless the active device is an OrangeZappingDevice,
		// so this fragment must only be shown for such a device.
		mDevice = (OrangeZappingDevice) ZappingHelper.getInstance().getActiveDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_remote_orange, container, false);
		ViewGroup rootButtons = (ViewGroup) v.findViewById(R.id.rootButtons);

		// Close Button
		ImageView imageButtonClose = (ImageView) v.findViewById(R.id.buttonCloseRemote);
		if (imageButtonClose != null) {
			imageButtonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes the hosting activity as a whole, not just this fragment.
					getActivity().finish();
				}
			});
		}

		// Remote Buttons
		for (int i = 0; i < rootButtons.getChildCount(); i++) {
			// Each child is cast, so the layout must place only Button views directly under
			// rootButtons.
			Button button = (Button) rootButtons.getChildAt(i);
			button.setOnClickListener(mOnRemoteButtonClickListener);

			// State list for pressed state
			StateListDrawable stateListDrawable = new StateListDrawable();

			// Assign styles to the remote buttons
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.lueur_on));
			// The drawable defines only the pressed state, so an unpressed button shows no
			// background image.
			button.setBackgroundDrawable(stateListDrawable);
		}

		return v;
	}

	/**
	 * Shared by all remote buttons; it tells them apart only by view id through mKeyCodesMap.
	 */
	View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			final int code = mKeyCodesMap.get(id);

			// The HTTP request blocks and Android does not allow network calls on the main thread,
			// so each click gets its own thread. Send failures are only printed.
			Thread t = new Thread() {
				public void run() {
					try {
						mDevice.sendOrangeRemoteCode(code);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	};

}
