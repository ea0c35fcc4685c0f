/*
 * Turns taps on an on-screen remote into key sends to the active FreeboxZappingDevice. onCreate
 * builds a table from each button's view id to a page number and key code, and it reads the device
 * once. onCreateView attaches one shared click listener to the buttons. Each click starts a
 * pushbutton task, which looks up the tapped id in the table and makes the native send off the UI
 * thread.
 */
package com.velnemex.telestar.util.zapping.free;

import android.os.AsyncTask;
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

public class FreeRemoteFragment extends Fragment {
	
	private static final String TAG = "FreeRemoteFragment";	
	
	/**
	 * Holds one key in the form nativeSendRemoteCode takes: key goes in as keyCode and pageNo as
	 * pageNo. Note that the call takes the key first.
	 */
	private static class KeyCodePair {
		int pageNo;
		int key;
		KeyCodePair(int pageNo, int key) {
			this.pageNo = pageNo;
			this.key = key;
		}
	}
	
	/**
	 * Keyed by button view id. A button whose id is missing from the map gets a listener but sends
	 * nothing when tapped.
	 */
	private Map<Integer, KeyCodePair> mKeyCodesMap;
	private FreeboxZappingDevice mDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		mKeyCodesMap = new HashMap<Integer, KeyCodePair>();
		mKeyCodesMap.put(R.id.buttonRemoteAV, new KeyCodePair(3, 0x63));
		mKeyCodesMap.put(R.id.buttonRemotePower, new KeyCodePair(3, 0x30));
        // Digits 0 to 9 use page 2 and the same codes as FreeboxZappingDevice.sKeypadValues, so
        // tapping a digit sends the same key as zapToChannel does for that digit.
        mKeyCodesMap.put(R.id.buttonRemote0, new KeyCodePair(2, 0x62));
        mKeyCodesMap.put(R.id.buttonRemote1, new KeyCodePair(2, 0x59));
        mKeyCodesMap.put(R.id.buttonRemote2, new KeyCodePair(2, 0x5a));
        mKeyCodesMap.put(R.id.buttonRemote3, new KeyCodePair(2, 0x5b));
        mKeyCodesMap.put(R.id.buttonRemote4, new KeyCodePair(2, 0x5c));
        mKeyCodesMap.put(R.id.buttonRemote5, new KeyCodePair(2, 0x5d));
        mKeyCodesMap.put(R.id.buttonRemote6, new KeyCodePair(2, 0x5e));
        mKeyCodesMap.put(R.id.buttonRemote7, new KeyCodePair(2, 0x5f));
        mKeyCodesMap.put(R.id.buttonRemote8, new KeyCodePair(2, 0x60));
        mKeyCodesMap.put(R.id.buttonRemote9, new KeyCodePair(2, 0x61));
        mKeyCodesMap.put(R.id.buttonRemoteUp, new KeyCodePair(2, 0x52));
        mKeyCodesMap.put(R.id.buttonRemoteDown, new KeyCodePair(2, 0x51));
        mKeyCodesMap.put(R.id.buttonRemoteLeft, new KeyCodePair(2, 0x50));
        mKeyCodesMap.put(R.id.buttonRemoteRight, new KeyCodePair(2, 0x4f));
        mKeyCodesMap.put(R.id.buttonRemoteOK, new KeyCodePair(2, 0x28));
        mKeyCodesMap.put(R.id.buttonRemoteMenu, new KeyCodePair(4, 0x08));
        mKeyCodesMap.put(R.id.buttonRemoteSearch, new KeyCodePair(3, 0x221));
        mKeyCodesMap.put(R.id.buttonRemoteBack, new KeyCodePair(3, 0x204));
        mKeyCodesMap.put(R.id.buttonRemoteInfo, new KeyCodePair(3, 0x209));
        mKeyCodesMap.put(R.id.buttonRemoteVolUp, new KeyCodePair(3, 0xe9));
        mKeyCodesMap.put(R.id.buttonRemoteVolDown, new KeyCodePair(3, 0xea));
        mKeyCodesMap.put(R.id.buttonRemoteProgUp, new KeyCodePair(3, 0x9c));
        mKeyCodesMap.put(R.id.buttonRemoteProgDown, new KeyCodePair(3, 0x9d));
        mKeyCodesMap.put(R.id.buttonRemoteMute, new KeyCodePair(3, 0xe2));
        mKeyCodesMap.put(R.id.buttonRemoteREC, new KeyCodePair(3, 0xb2));
        mKeyCodesMap.put(R.id.buttonRemoteFree, new KeyCodePair(3, 0x18f));
        mKeyCodesMap.put(R.id.buttonRemoteRW, new KeyCodePair(3, 0xb4));
        mKeyCodesMap.put(R.id.buttonRemotePlay, new KeyCodePair(3, 0xcd));
        mKeyCodesMap.put(R.id.buttonRemoteFW, new KeyCodePair(3, 0xb3));	
        
        // Read once, so a device activated after this fragment is created is not picked up. A null
        // device makes every click do nothing. An active device of another ZappingDevice subclass
        // makes this cast throw.
        mDevice = (FreeboxZappingDevice) ZappingHelper.getInstance().getActiveDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_remote_free, container, false);
		ViewGroup rootButtons = (ViewGroup) v.findViewById(R.id.rootButtons);
		// Only direct children of rootButtons get the listener, and each one is cast to Button. A
		// child of any other type makes inflation of this view fail.
		for (int i = 0; i < rootButtons.getChildCount(); i++) {
			Button button = (Button) rootButtons.getChildAt(i);
			button.setOnClickListener(mOnRemoteButtonClickListener);
		}
		
		return v;
	}	
		
	private View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Each click needs a new task, because an AsyncTask instance can be executed only
			// once. The view id is the only thing passed to the background thread.
			pushbutton pb = new pushbutton();
			pb.execute(id);
		}
	};

	private class pushbutton extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			int id = params[0];
			KeyCodePair codePair = mKeyCodesMap.get(id);
			// A missing mapping or device skips the send without any message. The boolean that
			// nativeSendRemoteCode returns is ignored.
			if (codePair != null && mDevice != null) {
				mDevice.nativeSendRemoteCode(codePair.key, codePair.pageNo);
			}
			return null;
		}
		
	}
}
