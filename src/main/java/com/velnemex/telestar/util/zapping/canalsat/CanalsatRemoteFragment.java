/*
 * Shows a remote-control screen for the active helper's device, which must be a
 * CanalsatZappingDevice. Non-digit buttons are looked up in a map from view id to key code and
 * sent straight to the device. Digit buttons go to the hosting RemoteActivity, which collects up
 * to three digits and calls back onNumericZapping, which zaps to that channel number. The host
 * must be a RemoteActivity, and a helper with an active device must exist before onCreate.
 */
package com.velnemex.telestar.util.zapping.canalsat;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.util.zapping.RemoteActivity;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class CanalsatRemoteFragment extends Fragment implements
		RemoteActivity.OnNumericZappingListener {

	private CanalsatZappingDevice mDevice;
	private Map<Integer, Integer> mKeyCodesMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every button under rootButtons that is not a digit needs an entry here, because the
		// click handler looks up its id in this map.
		mKeyCodesMap = new HashMap<Integer, Integer>();
		mKeyCodesMap.put(R.id.buttonRemoteUp, 0xe100);
		mKeyCodesMap.put(R.id.buttonRemoteDown, 0xe101);

		mKeyCodesMap.put(R.id.buttonRemoteLeft, 0xe102);
		mKeyCodesMap.put(R.id.buttonRemoteRight, 0xe103);
		mKeyCodesMap.put(R.id.buttonRemoteOK, 0xe001);
		mKeyCodesMap.put(R.id.buttonRemoteBack, 0xe002);
		mKeyCodesMap.put(R.id.buttonRemoteExit, 0xe00d);
		mKeyCodesMap.put(R.id.buttonRemoteMenu, 0xef00);
		mKeyCodesMap.put(R.id.buttonRemoteGuide, 0xe00b);
		mKeyCodesMap.put(R.id.buttonRemoteVolUp, 0xe003);
		mKeyCodesMap.put(R.id.buttonRemoteVolDown, 0xe004);
		mKeyCodesMap.put(R.id.buttonRemoteMute, 0xe005);
		mKeyCodesMap.put(R.id.buttonRemoteProgUp, 0xe006);
		mKeyCodesMap.put(R.id.buttonRemoteProgDown, 0xe007);
		mKeyCodesMap.put(R.id.buttonRemoteRW, 0xe406);
		mKeyCodesMap.put(R.id.buttonRemotePlay, 0xe400);
		mKeyCodesMap.put(R.id.buttonRemoteFW, 0xe404);
		mKeyCodesMap.put(R.id.buttonRemoteStop, 0xe402);
		mKeyCodesMap.put(R.id.buttonRemotePause, 0xe401);
		mKeyCodesMap.put(R.id.buttonRemoteREC, 0xe403);

		// The device is read once, when the fragment is created, so a later change of active
		// device is not seen here. A device of another type makes this cast throw
		// ClassCastException.
		mDevice = (CanalsatZappingDevice) ZappingHelper.getInstance()
				.getActiveDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCreateView also registers this fragment as the host's numeric listener and limits zap
		// codes to three digits.
		View v = inflater.inflate(R.layout.fragment_remote_canal, container,
				false);

		// Each direct child of rootButtons is cast to Button and gets the shared click listener.
		// Its background has only a pressed-state drawable, so it shows nothing in other states.
		ViewGroup rootButtons = (ViewGroup) v.findViewById(R.id.rootButtons);
		for (int i = 0; i < rootButtons.getChildCount(); i++) {
			Button b = (Button) rootButtons.getChildAt(i);
			b.setOnClickListener(mOnRemoteButtonClickListener);

			StateListDrawable backgroundItem = new StateListDrawable();
			backgroundItem.addState(new int[] { android.R.attr.state_pressed },
					getResources().getDrawable(R.drawable.lueur_on));
			b.setBackgroundDrawable(backgroundItem);
		}

		((RemoteActivity) getActivity()).setOnNumericZappingListener(this);
		((RemoteActivity) getActivity()).setMaxZapCodeDigitCount(3);

		return v;
	}

	View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Digits are not sent to the device; they go to the host, which gathers them into a
			// channel number.
			int id = v.getId();
			switch (id) {
			case R.id.buttonRemote0:
				((RemoteActivity) getActivity()).onNumericKeyPressed(0);
				break;
			case R.id.buttonRemote1:
				((RemoteActivity) getActivity()).onNumericKeyPressed(1);
				break;
			case R.id.buttonRemote2:
				((RemoteActivity) getActivity()).onNumericKeyPressed(2);
				break;
			case R.id.buttonRemote3:
				((RemoteActivity) getActivity()).onNumericKeyPressed(3);
				break;
			case R.id.buttonRemote4:
				((RemoteActivity) getActivity()).onNumericKeyPressed(4);
				break;
			case R.id.buttonRemote5:
				((RemoteActivity) getActivity()).onNumericKeyPressed(5);
				break;
			case R.id.buttonRemote6:
				((RemoteActivity) getActivity()).onNumericKeyPressed(6);
				break;
			case R.id.buttonRemote7:
				((RemoteActivity) getActivity()).onNumericKeyPressed(7);
				break;
			case R.id.buttonRemote8:
				((RemoteActivity) getActivity()).onNumericKeyPressed(8);
				break;
			case R.id.buttonRemote9:
				((RemoteActivity) getActivity()).onNumericKeyPressed(9);
				break;
			default:
				// Every other button sends its mapped code; for example, the OK button sends the
				// value stored for buttonRemoteOK in onCreate.
				int code = mKeyCodesMap.get(id);
				mDevice.sendCanalsatRemoteCode(code);
				break;
			}

		}
	};

	/**
	 * Called when user value for live tv zapping have been gathered from
	 * virtual numeric remote.
	 */
	@Override
	public void onNumericZapping(int numericChannel) {
		Log.w("CanalsatRemoteFragment", "onNumericZapping(" + numericChannel
				+ ")");
		// Builds the channel from the entered number and the active lineup, with -1 and an empty
		// string as the other two arguments, then zaps the device to it.
		TVChannel channel = TVChannel.createChannel(-1, "",
				TVChannelLineup.activeInstance(), numericChannel);
		mDevice.zapToChannel(channel);
	}
}
