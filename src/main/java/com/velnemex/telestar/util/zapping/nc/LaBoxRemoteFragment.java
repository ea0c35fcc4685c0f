/*
 * Shows a keypad of remote-control buttons and sends the key code mapped to each tapped button to
 * the box over the WebSocket link. onCreate builds the button-id to code table and fetches the
 * active device. onCreateView then wires every child of rootButtons to one shared click listener,
 * which looks up the code and sends it on a new thread. The table is filled before any click can
 * happen, because onCreate runs before the view exists.
 */
package com.velnemex.telestar.util.zapping.nc;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.velnemex.telestar.R;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.nc.autobahn.WebSocketException;
import com.velnemex.telestar.util.zapping.nc.autobahn.WebSocketManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Affiche un clavier rassemblant les codes touches possibles du LaBox
 */
public class LaBoxRemoteFragment extends Fragment {

    private static final String TAG = "LaBoxRemoteFragment";

    private LaBoxZappingDevice mDevice;
    private Map<Integer, Integer> mKeyCodesMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every button placed under rootButtons needs an entry here, because the click handler
        // unboxes the looked-up value to int and a missing id would throw. The values are sent to
        // the box exactly as stored.
        mKeyCodesMap = new LinkedHashMap<Integer, Integer>();
        mKeyCodesMap.put(R.id.buttonRemoteUp, 38);
        mKeyCodesMap.put(R.id.buttonRemoteDown, 40);
        mKeyCodesMap.put(R.id.buttonRemoteRight, 39);
        mKeyCodesMap.put(R.id.buttonRemoteLeft, 37);
        mKeyCodesMap.put(R.id.buttonRemoteOK, 13);
        mKeyCodesMap.put(R.id.buttonRemoteHome, 0xf726);
        mKeyCodesMap.put(R.id.buttonRemoteKeyBoard, 222);
        mKeyCodesMap.put(R.id.buttonRemoteRW, 0xf70b);
        mKeyCodesMap.put(R.id.buttonRemoteFW, 0xf70c);
        mKeyCodesMap.put(R.id.buttonRemotePlay, 0xf709);
        mKeyCodesMap.put(R.id.buttonRemoteStop, 0xf706);
        mKeyCodesMap.put(R.id.buttonRemoteOption, 0xf729);
        mKeyCodesMap.put(R.id.buttonRemoteREC, 0xf70a);
        mKeyCodesMap.put(R.id.buttonRemotePower, 0xf700);
        mKeyCodesMap.put(R.id.buttonRemoteProgDown, 0xf704);
        mKeyCodesMap.put(R.id.buttonRemoteProgUp, 0xf705);
        mKeyCodesMap.put(R.id.buttonRemoteVolDown, 0xf703);
        mKeyCodesMap.put(R.id.buttonRemoteVolUp, 0xf702);
        mKeyCodesMap.put(R.id.buttonRemoteBack, 0xf727);
        mKeyCodesMap.put(R.id.buttonRemoteMute, 0xf701);
        mKeyCodesMap.put(R.id.buttonRemoteVOD, 0xf731);
        mKeyCodesMap.put(R.id.buttonRemote0, 48);
        mKeyCodesMap.put(R.id.buttonRemote1, 49);
        mKeyCodesMap.put(R.id.buttonRemote2, 50);
        mKeyCodesMap.put(R.id.buttonRemote3, 51);
        mKeyCodesMap.put(R.id.buttonRemote4, 52);
        mKeyCodesMap.put(R.id.buttonRemote5, 53);
        mKeyCodesMap.put(R.id.buttonRemote6, 54);
        mKeyCodesMap.put(R.id.buttonRemote7, 55);
        mKeyCodesMap.put(R.id.buttonRemote8, 56);
        mKeyCodesMap.put(R.id.buttonRemote9, 57);
        // The cast requires the active device, when there is one, to be a LaBoxZappingDevice.
        mDevice = (LaBoxZappingDevice) ZappingHelper.getInstance().getActiveDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remote_nc, container, false);
        ViewGroup rootButtons = (ViewGroup) v.findViewById(R.id.rootButtons);
        // Every direct child of rootButtons is cast to Button, so the layout must hold only
        // buttons at that level.
        for (int i = 0; i < rootButtons.getChildCount(); i++) {
            Button button = (Button) rootButtons.getChildAt(i);
            button.setOnClickListener(mOnRemoteButtonClickListener);
            // Each button gets its own drawable that carries only a pressed state. When the button
            // is not pressed no state matches, so the glow shows only while it is touched.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.lueur_on));
            button.setBackgroundDrawable(stateListDrawable);
        }
        return v;
    }

    View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            final int code = mKeyCodesMap.get(id);
            // The keyboard key toggles the phone's soft keyboard, and because there is no else
            // branch it is still sent to the box as 222.
            if(code == 222){ // code for keyboard display
            	InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            	inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            // Each click sends on a fresh thread, keeping network work off the UI thread. A failed
            // send is only printed and the user sees nothing.
            Thread t = new Thread() {
                public void run() {
                    try {
						WebSocketManager.sendToNcBox(code);
					} catch (WebSocketException e) {
						e.printStackTrace();
					}
                }
            };
            t.start();
        }
    };

}
